package kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc;

import java.util.List;

/** Treasury base library stand-in: body of the gateway's balance statement answer. */
public class BalanceStatementResponseBody {
    private List<BalanceStatementDetail> balanceStatements;

    public List<BalanceStatementDetail> getBalanceStatements() {
        return balanceStatements;
    }

    public void setBalanceStatements(List<BalanceStatementDetail> balanceStatements) {
        this.balanceStatements = balanceStatements;
    }
}
