package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Host platform stand-in: a date and time field. */
public class DateTimeProp extends DynamicProperty {
    public DateTimeProp(String name) {
        super(name, "datetime");
    }

    protected DateTimeProp(String name, String kind) {
        super(name, kind);
    }
}
