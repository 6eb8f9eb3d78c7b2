package kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc;

import java.util.List;

/** Treasury base library stand-in: body of the gateway's reconciliation status update request. */
public class UpdateBalanceReconciliationStatusRequestBody {
    private List<String> accNos;
    private String currency;
    private String month;
    private String status;
    private String operator;
    private String updateReason;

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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getUpdateReason() {
        return updateReason;
    }

    public void setUpdateReason(String updateReason) {
        this.updateReason = updateReason;
    }
}
