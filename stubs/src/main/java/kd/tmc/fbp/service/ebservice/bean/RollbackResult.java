package kd.tmc.fbp.service.ebservice.bean;

import kd.tmc.fbp.service.ebservice.data.EBResult;

/**
 * Treasury base library stand-in: whether the bank bills of a source payment bill were withdrawn.
 */
public class RollbackResult extends EBResult {
    private Long payBillId;

    public Long getPayBillId() {
        return payBillId;
    }

    public void setPayBillId(Long payBillId) {
        this.payBillId = payBillId;
    }
}
