/*
 * Holds the outcome of one balance reconciliation call: its failure message and the number of
 * records handled, which stays zero until set.
 */
package kd.tmc.bei.business.opservice.result;

/**
 * 电子对账（余额对账）接口结果：失败信息及处理的记录数
 */
public class ElecBalanceResult {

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
