package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.IOperationResult;

/** Host platform stand-in: the outcome of an operation: success (none of its errors above warning), messages, saved ids. */
public class OperationResult implements IOperationResult {
    private boolean success = true;
    private boolean showMessage;
    private int messageType;
    private String message;
    private List<Object> successPkIds = new ArrayList<>();
    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private ValidateResultCollection validateResult = new ValidateResultCollection();

    @Override
    public boolean isSuccess() {
        return success && allErrorInfo.stream().noneMatch(e -> e.getLevel() != kd.bos.entity.validate.ErrorLevel.Warning);
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        // null clears the saved ids
        this.successPkIds = successPkIds == null ? new ArrayList<>() : successPkIds;
    }

    @Override
    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) {
        this.allErrorInfo = allErrorInfo;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    /** Who started the operation: the current user. */
    public String getSponsor() {
        return kd.bos.context.RequestContext.get().getUserId();
    }

    @Override
    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** The errors the op service gave, then the validators' messages. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(allErrorInfo);
        all.addAll(validateResult.getAllErrorInfo());
        return all;
    }
}
