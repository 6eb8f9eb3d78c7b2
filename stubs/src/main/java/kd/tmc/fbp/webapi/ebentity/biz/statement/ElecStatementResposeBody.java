package kd.tmc.fbp.webapi.ebentity.biz.statement;

import java.util.List;

/** Treasury base library stand-in: body of the gateway's statement answer. */
public class ElecStatementResposeBody {
    private List<StatementDetail> details;

    public List<StatementDetail> getDetails() {
        return details;
    }

    public void setDetails(List<StatementDetail> details) {
        this.details = details;
    }
}
