package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Host platform stand-in: a time-of-day field. */
public class TimeProp extends DynamicProperty {
    public TimeProp(String name) {
        super(name, "int");
    }
}
