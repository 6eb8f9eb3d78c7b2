/*
 * Carries one balance query result: an overall failure message and error code, the account id that
 * errors are keyed by, and per-account outcomes.
 */
package kd.tmc.bei.business.opservice.result;

import java.util.Map;

import kd.bos.exception.ErrorCode;

/**
 * 余额查询结果：errMsg 为空表示整批成功；balanceMap 按银行账号记录结果，值为字符串时是该账号的失败信息
 */
public class BalanceResult {

    /**
     * ErrorInfoHelper treats a blank errMsg as success and adds no error for it.
     */
    private String errMsg;
    private ErrorCode errCode;
    /**
     * 失败结果对应的银行账户id
     */
    private Long billId;
    private Map<String, Object> balanceMap;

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

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Map<String, Object> getBalanceMap() {
        return balanceMap;
    }

    public void setBalanceMap(Map<String, Object> balanceMap) {
        this.balanceMap = balanceMap;
    }
}
