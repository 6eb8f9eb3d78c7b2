package kd.tmc.fbp.webapi.ebentity.biz.syncaccount;

import java.util.List;

/**
 * Treasury base library stand-in: body of the gateway's account sync request (operationCode 1
 * save, 2 delete).
 */
public class SyncAccountBody {
    private int operationCode;
    private int totalCount;
    private List<Account> accounts;

    public int getOperationCode() {
        return operationCode;
    }

    public void setOperationCode(int operationCode) {
        this.operationCode = operationCode;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public List<Account> getAccounts() {
        return accounts;
    }

    public void setAccounts(List<Account> accounts) {
        this.accounts = accounts;
    }
}
