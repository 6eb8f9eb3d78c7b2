package kd.bos.entity.operate.result;

/** Host platform stand-in: a message of an operation about one record. */
public abstract class OperateInfo implements IOperateInfo {
}
