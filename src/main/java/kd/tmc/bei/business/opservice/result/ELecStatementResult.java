/*
 * Holds only the failure message of a statement download.
 */
package kd.tmc.bei.business.opservice.result;

/**
 * 电子对账单下载结果：errMsg 不为空表示下载失败
 */
public class ELecStatementResult {

    private String errMsg;

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
