package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** Host platform stand-in: an entity type. */
public interface IDataEntityType extends IMetadata {
    String getAlias();

    DataEntityPropertyCollection getProperties();
}
