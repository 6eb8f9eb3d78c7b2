package kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc;

/**
 * Treasury base library stand-in: one updated account in the gateway's reconciliation status
 * update answer.
 */
public class UpdateBalanceReconciliationStatusDetail {
    private String accNo;
    private String month;

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }
}
