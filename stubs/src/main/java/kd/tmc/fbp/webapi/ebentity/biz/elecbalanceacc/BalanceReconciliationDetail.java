package kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc;

/**
 * Treasury base library stand-in: one account's reconciliation status in the gateway's account
 * reconciliation answers.
 */
public class BalanceReconciliationDetail {
    private String accNo;
    private String month;
    private String status;
    private String bankStatusMsg;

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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getBankStatusMsg() {
        return bankStatusMsg;
    }

    public void setBankStatusMsg(String bankStatusMsg) {
        this.bankStatusMsg = bankStatusMsg;
    }
}
