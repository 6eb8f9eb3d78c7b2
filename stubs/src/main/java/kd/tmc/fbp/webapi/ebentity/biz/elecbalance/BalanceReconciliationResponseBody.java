package kd.tmc.fbp.webapi.ebentity.biz.elecbalance;

/** Treasury base library stand-in: body of the gateway's balance reconciliation result answer. */
public class BalanceReconciliationResponseBody {
    private String ebStatus;
    private String bankStatusMsg;

    public String getEbStatus() {
        return ebStatus;
    }

    public void setEbStatus(String ebStatus) {
        this.ebStatus = ebStatus;
    }

    public String getBankStatusMsg() {
        return bankStatusMsg;
    }

    public void setBankStatusMsg(String bankStatusMsg) {
        this.bankStatusMsg = bankStatusMsg;
    }
}
