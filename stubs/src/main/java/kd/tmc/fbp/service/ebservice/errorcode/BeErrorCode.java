package kd.tmc.fbp.service.ebservice.errorcode;

import kd.bos.exception.ErrorCode;

/**
 * Treasury base library stand-in: error codes of the bank-enterprise link; each message takes the
 * detail as its argument.
 */
public class BeErrorCode {
    public ErrorCode COMMON() {
        return new ErrorCode("COMMON", "%s");
    }

    public ErrorCode CONNECT_ERR() {
        return new ErrorCode("CONNECT_ERR", "连接银企云失败：%s");
    }

    public ErrorCode ONLINEQUERY_ERROR() {
        return new ErrorCode("ONLINEQUERY_ERROR", "联机查询失败：%s");
    }
}
