package kd.tmc.fbp.webapi.ebentity.biz.elecbalance;

import java.util.List;

/**
 * Treasury base library stand-in: body of the gateway's balance reconciliation query answer
 * (fileFlag 1: files attached).
 */
public class QueryBalanceReconciliationResponseBody {
    private int fileFlag;
    private List<BalanceReconciliationDetail> receiptInfos;

    public int getFileFlag() {
        return fileFlag;
    }

    public void setFileFlag(int fileFlag) {
        this.fileFlag = fileFlag;
    }

    public List<BalanceReconciliationDetail> getReceiptInfos() {
        return receiptInfos;
    }

    public void setReceiptInfos(List<BalanceReconciliationDetail> receiptInfos) {
        this.receiptInfos = receiptInfos;
    }
}
