package kd.tmc.fbp.service.ebservice.errorcode;

import kd.bos.exception.ErrorCode;

/** Treasury base library stand-in: error codes of bank transfer bills. */
public class BankTransErrorCode {
    public ErrorCode BANKPAYSTATE_CANNOT_REPAY() {
        return new ErrorCode("BANKPAYSTATE_CANNOT_REPAY", "只有付款状态为交易失败或部分成功的单据才能失败重付。");
    }

    public ErrorCode BANKPAYSTATE_ISUPDATINGSTATUS_REPAY() {
        return new ErrorCode("BANKPAYSTATE_ISUPDATINGSTATUS_REPAY", "单据存在未完成的付款状态变更，不能进行该操作。");
    }
}
