package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/** Host platform stand-in: one message of an operation about one record. */
public interface IOperateInfo {
    String getMessage();

    ErrorLevel getLevel();

    Object getPkValue();
}
