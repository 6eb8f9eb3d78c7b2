package kd.tmc.fbp.service.ebservice.errorcode;

import kd.bos.exception.ErrorCode;

/** Treasury base library stand-in: error codes of a bank account's bank. */
public class BeBizErrorCode {
    public ErrorCode BANK_ISNULL() {
        return new ErrorCode("BANK_ISNULL", "银行账户的开户行为空，请先维护开户行。");
    }

    public ErrorCode BANKCATE_ISNULL() {
        return new ErrorCode("BANKCATE_ISNULL", "开户行的银行类别为空，请先维护银行类别。");
    }
}
