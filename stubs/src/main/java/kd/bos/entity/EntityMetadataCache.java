package kd.bos.entity;

import kd.bos.host.Metadata;

/** Host platform stand-in: entity types by number, read from the metadata files. */
public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Metadata.get(entityNumber);
    }
}
