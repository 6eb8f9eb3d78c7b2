package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Operation;

/** Host platform stand-in: the type of a main entity, with the operations its metadata lists. */
public class MainEntityType extends DynamicObjectType {
    private final Map<String, Operation> operations = new LinkedHashMap<>();

    public MainEntityType(String name, String alias) {
        super(name, alias);
    }

    public String getDBRouteKey() {
        return "tmc";
    }

    public Map<String, Operation> getOperations() {
        return operations;
    }
}
