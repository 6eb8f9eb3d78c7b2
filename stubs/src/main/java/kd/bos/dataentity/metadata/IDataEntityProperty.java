package kd.bos.dataentity.metadata;

/** Host platform stand-in: a property of an entity type. */
public interface IDataEntityProperty extends IMetadata {
    String getAlias();

    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
