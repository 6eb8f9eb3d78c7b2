package kd.tmc.fbp.service.ebservice.log;

import java.math.BigDecimal;
import java.util.List;

import kd.tmc.fbp.common.log.bean.BankLogDetail;

/**
 * Treasury base library stand-in: what a bank log entry records about the bills of one gateway
 * call.
 */
public class BankLogInfo {
    private String entityName;
    private String billNo;
    private Long orgid;
    private Long sourceId;
    private Long requestId;
    private Long payCurrencyId;
    private BigDecimal payTotalAmt;
    private List<BankLogDetail> logDetailList;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getOrgid() {
        return orgid;
    }

    public void setOrgid(Long orgid) {
        this.orgid = orgid;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public Long getPayCurrencyId() {
        return payCurrencyId;
    }

    public void setPayCurrencyId(Long payCurrencyId) {
        this.payCurrencyId = payCurrencyId;
    }

    public BigDecimal getPayTotalAmt() {
        return payTotalAmt;
    }

    public void setPayTotalAmt(BigDecimal payTotalAmt) {
        this.payTotalAmt = payTotalAmt;
    }

    public List<BankLogDetail> getLogDetailList() {
        return logDetailList;
    }

    public void setLogDetailList(List<BankLogDetail> logDetailList) {
        this.logDetailList = logDetailList;
    }
}
