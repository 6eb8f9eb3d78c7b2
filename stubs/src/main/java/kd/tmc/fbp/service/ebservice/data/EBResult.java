package kd.tmc.fbp.service.ebservice.data;

import kd.bos.exception.ErrorCode;

/** Treasury base library stand-in: the outcome of one gateway call for a bank bill. */
public class EBResult {
    private EBResultStatusCode statusCode;
    private String errMsg;
    private ErrorCode errCode;
    private Long bankBillId;

    public EBResultStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(EBResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public ErrorCode getErrCode() {
        return errCode;
    }

    public void setErrCode(ErrorCode errCode) {
        this.errCode = errCode;
    }

    public Long getBankBillId() {
        return bankBillId;
    }

    public void setBankBillId(Long bankBillId) {
        this.bankBillId = bankBillId;
    }
}
