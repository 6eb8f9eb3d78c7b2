package kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc;

import java.util.List;

/** Treasury base library stand-in: body of the gateway's account reconciliation submit request. */
public class BalanceReconciliationRequestBody {
    private List<String> accNos;
    private String currency;
    private String month;
    private String checkStatus;

    public List<String> getAccNos() {
        return accNos;
    }

    public void setAccNos(List<String> accNos) {
        this.accNos = accNos;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }
}
