package kd.tmc.fbp.webapi.ebentity.biz.elecbalance;

/**
 * Treasury base library stand-in: body of the gateway's balance reconciliation query (months
 * yyyyMM).
 */
public class QueryBalanceReconciliationRequestBody {
    private String bankCode;
    private String reconciliationYearMonthStart;
    private String reconciliationYearMonthEnd;

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public String getReconciliationYearMonthStart() {
        return reconciliationYearMonthStart;
    }

    public void setReconciliationYearMonthStart(String reconciliationYearMonthStart) {
        this.reconciliationYearMonthStart = reconciliationYearMonthStart;
    }

    public String getReconciliationYearMonthEnd() {
        return reconciliationYearMonthEnd;
    }

    public void setReconciliationYearMonthEnd(String reconciliationYearMonthEnd) {
        this.reconciliationYearMonthEnd = reconciliationYearMonthEnd;
    }
}
