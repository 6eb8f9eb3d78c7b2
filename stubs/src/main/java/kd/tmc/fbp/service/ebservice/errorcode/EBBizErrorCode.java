package kd.tmc.fbp.service.ebservice.errorcode;

import kd.bos.exception.ErrorCode;

/**
 * Treasury base library stand-in: error codes of gateway answers. Each code is one shared instance,
 * so callers compare codes with equals.
 */
public class EBBizErrorCode {
    private static final ErrorCode RESPONSE_ISNULL = new ErrorCode("RESPONSE_ISNULL", "银企云返回的报文为空。");
    private static final ErrorCode ERROR_BEBANKINTER = new ErrorCode("ERROR_BEBANKINTER", "未能从银企云获取银企互联接口。");
    private static final ErrorCode UNKNOWN_BATCH = new ErrorCode("UNKNOWN_BATCH", "银行不存在该批次。");

    public ErrorCode RESPONSE_ISNULL() {
        return RESPONSE_ISNULL;
    }

    public ErrorCode ERROR_BEBANKINTER() {
        return ERROR_BEBANKINTER;
    }

    public ErrorCode UNKNOWN_BATCH() {
        return UNKNOWN_BATCH;
    }
}
