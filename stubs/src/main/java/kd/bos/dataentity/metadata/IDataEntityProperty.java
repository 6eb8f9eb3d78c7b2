package kd.bos.dataentity.metadata;

/** Host platform stand-in: a property of an entity type. */
public interface IDataEntityProperty extends IMetadata {
    String getAlias();

    /** The name shown to users; the metadata keeps none, so it is the property's name. */
    default String getDisplayName() {
        return getName();
    }

    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
