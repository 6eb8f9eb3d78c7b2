package kd.tmc.fbp.service.ebservice.bean;

import java.util.List;

import kd.tmc.fbp.service.ebservice.data.EBResult;

/**
 * Treasury base library stand-in: a bank bill's pay state as reported to its source payment bill.
 */
public class SyncStatusInfo extends EBResult {
    private Long payBillId;
    private String entityType;
    private String bankPayStatus;
    private boolean bankPay;
    private List<SyncStatusDetail> detailList;

    public Long getPayBillId() {
        return payBillId;
    }

    public void setPayBillId(Long payBillId) {
        this.payBillId = payBillId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getBankPayStatus() {
        return bankPayStatus;
    }

    public void setBankPayStatus(String bankPayStatus) {
        this.bankPayStatus = bankPayStatus;
    }

    public boolean isBankPay() {
        return bankPay;
    }

    public void setBankPay(boolean bankPay) {
        this.bankPay = bankPay;
    }

    public List<SyncStatusDetail> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<SyncStatusDetail> detailList) {
        this.detailList = detailList;
    }
}
