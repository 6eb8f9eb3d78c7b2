package kd.bos.entity.operate;

import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** Host platform stand-in: what an operation returns. */
public interface IOperationResult {
    boolean isSuccess();

    String getMessage();

    List<Object> getSuccessPkIds();

    List<OperateErrorInfo> getAllErrorInfo();

    void addErrorInfo(OperateErrorInfo errorInfo);
}
