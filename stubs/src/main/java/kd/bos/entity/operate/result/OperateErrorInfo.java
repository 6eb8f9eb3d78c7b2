package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/** Host platform stand-in: an error of an operation about one record. */
public class OperateErrorInfo extends OperateInfo {
    private String message;
    private ErrorLevel level = ErrorLevel.Error;
    private Object pkValue;
    private String entityKey;
    private String errorCode;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String message, ErrorLevel level, Object pkValue) {
        this.message = message;
        this.level = level;
        this.pkValue = pkValue;
    }

    public OperateErrorInfo(String message, ErrorLevel level, Object pkValue, String entityKey) {
        this(message, level, pkValue);
        this.entityKey = entityKey;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getEntityKey() {
        return entityKey;
    }

    @Override
    public String toString() {
        return pkValue + ": " + message;
    }
}
