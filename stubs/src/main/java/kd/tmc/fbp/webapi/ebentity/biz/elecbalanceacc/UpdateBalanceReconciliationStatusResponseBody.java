package kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc;

import java.util.List;

/** Treasury base library stand-in: body of the gateway's reconciliation status update answer. */
public class UpdateBalanceReconciliationStatusResponseBody {
    private List<UpdateBalanceReconciliationStatusDetail> details;

    public List<UpdateBalanceReconciliationStatusDetail> getDetails() {
        return details;
    }

    public void setDetails(List<UpdateBalanceReconciliationStatusDetail> details) {
        this.details = details;
    }
}
