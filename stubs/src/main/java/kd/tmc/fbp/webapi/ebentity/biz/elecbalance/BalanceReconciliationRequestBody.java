package kd.tmc.fbp.webapi.ebentity.biz.elecbalance;

/** Treasury base library stand-in: body of the gateway's balance reconciliation result request. */
public class BalanceReconciliationRequestBody {
    private String bankCode;
    private String reconciliationYearMonth;
    private String reconciliationNo;
    private String balanceStatus;

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public String getReconciliationYearMonth() {
        return reconciliationYearMonth;
    }

    public void setReconciliationYearMonth(String reconciliationYearMonth) {
        this.reconciliationYearMonth = reconciliationYearMonth;
    }

    public String getReconciliationNo() {
        return reconciliationNo;
    }

    public void setReconciliationNo(String reconciliationNo) {
        this.reconciliationNo = reconciliationNo;
    }

    public String getBalanceStatus() {
        return balanceStatus;
    }

    public void setBalanceStatus(String balanceStatus) {
        this.balanceStatus = balanceStatus;
    }
}
