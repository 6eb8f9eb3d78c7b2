package kd.bos.dataentity.entity;

/** Host platform stand-in: common base of data entities. */
public abstract class DataEntityBase {
}
