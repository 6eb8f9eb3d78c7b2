package kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc;

import java.util.List;

/** Treasury base library stand-in: body of the gateway's account reconciliation status answer. */
public class QueryBalanceReconciliationResponseBody {
    private List<BalanceReconciliationDetail> balanceReconciliations;

    public List<BalanceReconciliationDetail> getBalanceReconciliations() {
        return balanceReconciliations;
    }

    public void setBalanceReconciliations(List<BalanceReconciliationDetail> balanceReconciliations) {
        this.balanceReconciliations = balanceReconciliations;
    }
}
