package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Host platform stand-in: several references to another entity, kept in the link table
 * &lt;table&gt;_&lt;field&gt; (fid, fbasedataid); each item carries fbasedataid and fbasedataid_id.
 */
public class MulBasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, "mulbasedata");
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
