package kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc;

import java.util.List;

/**
 * Treasury base library stand-in: body of the gateway's balance statement request (months yyyyMM).
 */
public class BalanceStatementRequestBody {
    private List<String> accNos;
    private String currency;
    private String startMonth;
    private String endMonth;
    private boolean queryFromBank;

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

    public String getStartMonth() {
        return startMonth;
    }

    public void setStartMonth(String startMonth) {
        this.startMonth = startMonth;
    }

    public String getEndMonth() {
        return endMonth;
    }

    public void setEndMonth(String endMonth) {
        this.endMonth = endMonth;
    }

    public boolean isQueryFromBank() {
        return queryFromBank;
    }

    public void setQueryFromBank(boolean queryFromBank) {
        this.queryFromBank = queryFromBank;
    }
}
