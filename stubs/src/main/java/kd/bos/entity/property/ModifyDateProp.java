package kd.bos.entity.property;

/** Host platform stand-in: a date-time field the platform fills on change. */
public class ModifyDateProp extends DateTimeProp {
    public ModifyDateProp(String name) {
        super(name);
    }
}
