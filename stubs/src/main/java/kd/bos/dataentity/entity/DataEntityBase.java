package kd.bos.dataentity.entity;

/** Host platform stand-in: common base of data entities. */
public abstract class DataEntityBase implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Object getPkValue();
}
