package kd.bos.dataentity.metadata;

/** Host platform stand-in: anything with a name in the metadata. */
public interface IMetadata {
    String getName();
}
