package kd.bos.entity.property;

/** Host platform stand-in: a date-time field the platform fills on create. */
public class CreateDateProp extends DateTimeProp {
    public CreateDateProp(String name) {
        super(name);
    }
}
