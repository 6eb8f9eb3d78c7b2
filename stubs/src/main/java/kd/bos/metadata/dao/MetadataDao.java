package kd.bos.metadata.dao;

/** Host platform stand-in: form metadata by id; a print template's id is its number here. */
public class MetadataDao {
    public static String getNumberById(String id) {
        return id;
    }
}
