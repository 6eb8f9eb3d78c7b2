package kd.tmc.fbp.service.ebservice.errorcode;

import kd.bos.exception.ErrorCode;

/**
 * Treasury base library stand-in: error codes of bank bills being sent, repaid or sent back.
 */
public class BankAgentErrorCode {
    public ErrorCode BANKPAYSTATE_CANNOT_REPAY() {
        return new ErrorCode("BANKPAYSTATE_CANNOT_REPAY", "只有付款状态为交易失败或部分成功的单据才能失败重付。");
    }

    public ErrorCode BANKPAYSTATE_ISUPDATINGSTATUS_REPAY() {
        return new ErrorCode("BANKPAYSTATE_ISUPDATINGSTATUS_REPAY", "单据存在未完成的付款状态变更，不能进行该操作。");
    }

    public ErrorCode BILLSTATUS_CANNOT_SUBMIT() {
        return new ErrorCode("BILLSTATUS_CANNOT_SUBMIT", "只有已审核的单据才能提交银企。");
    }

    public ErrorCode STATUS_CANNOT_SUBMIT() {
        return new ErrorCode("STATUS_CANNOT_SUBMIT", "只有付款状态为待提交的单据才能提交银企。");
    }

    public ErrorCode BITBACKED_CANNOT_SUBMIT() {
        return new ErrorCode("BITBACKED_CANNOT_SUBMIT", "已退回的单据不能提交银企。");
    }

    public ErrorCode STATUS_CANNOT_COMMIT() {
        return new ErrorCode("STATUS_CANNOT_COMMIT", "单据存在付款状态不是待提交的分录，不能提交银企。");
    }
}
