package kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc;

import java.util.List;

/** Treasury base library stand-in: body of the gateway's account reconciliation status query. */
public class QueryBalanceReconciliationRequestBody {
    private List<String> accNos;
    private String currency;
    private String month;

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
}
