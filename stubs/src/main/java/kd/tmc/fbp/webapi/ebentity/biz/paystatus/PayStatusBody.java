package kd.tmc.fbp.webapi.ebentity.biz.paystatus;

import java.util.List;

/** Treasury base library stand-in: body of the gateway's pay status request and answer. */
public class PayStatusBody {
    private List<PayStatusDetail> details;

    public List<PayStatusDetail> getDetails() {
        return details;
    }

    public void setDetails(List<PayStatusDetail> details) {
        this.details = details;
    }
}
