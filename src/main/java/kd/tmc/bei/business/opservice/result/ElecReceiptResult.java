/*
 * Plain mutable holder with no checks; a new instance has a null error message and a count of zero
 * until a caller sets them.
 */
package kd.tmc.bei.business.opservice.result;

/**
 * 电子回单下载结果：失败信息及新增的回单数
 */
public class ElecReceiptResult {

    private String errMsg;
    private int count;

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
