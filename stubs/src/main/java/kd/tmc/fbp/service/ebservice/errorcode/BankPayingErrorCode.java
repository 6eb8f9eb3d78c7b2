package kd.tmc.fbp.service.ebservice.errorcode;

import kd.bos.exception.ErrorCode;

/** Treasury base library stand-in: error codes of bank payment bills. */
public class BankPayingErrorCode {
    public ErrorCode STATUS_CANNOT_AUDIT() {
        return new ErrorCode("STATUS_CANNOT_AUDIT", "只有付款状态为待提交的单据才能审核。");
    }

    public ErrorCode AUDITED_CANNOT_AUDIT() {
        return new ErrorCode("AUDITED_CANNOT_AUDIT", "单据已审核，不能重复审核。");
    }
}
