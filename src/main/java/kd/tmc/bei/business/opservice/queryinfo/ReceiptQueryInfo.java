package kd.tmc.bei.business.opservice.queryinfo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.bei.business.opservice.param.ReceiptQueryParam;

/**
 * One receipt download request: the query param, whose account and currency it serves, plus the
 * bill number and organisation the bank log is written under.
 */
public class ReceiptQueryInfo {

    private ReceiptQueryParam receiptQueryParam;

    private String billNo;

    /**
     * Null or 0 lets the bank log fall back to the current organisation.
     */
    private Long orgId;

    /**
     * Bill number and org stay null until set; the query param must be non-null, since the getters
     * below call through it.
     */
    public ReceiptQueryInfo(ReceiptQueryParam receiptQueryParam) {
        this.receiptQueryParam = receiptQueryParam;
    }

    public ReceiptQueryParam getReceiptQueryParam() {
        return receiptQueryParam;
    }

    public DynamicObject getBankAcct() {
        // Account and currency always come from the wrapped param, so they cannot differ from it.
        return receiptQueryParam.getBankAcct();
    }

    public DynamicObject getCurrency() {
        return receiptQueryParam.getCurrency();
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
