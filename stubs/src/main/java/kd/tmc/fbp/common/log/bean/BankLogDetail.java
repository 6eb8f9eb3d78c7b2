package kd.tmc.fbp.common.log.bean;

import java.math.BigDecimal;

/** Treasury base library stand-in: one bill of a bank request's log. */
public class BankLogDetail {
    private Long billId;
    private String billNumber;
    private String billType;
    private Long billOrgId;
    private Long acctBankId;
    private BigDecimal payAmt;
    private Long payBillId;
    private String payBillType;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public Long getBillOrgId() {
        return billOrgId;
    }

    public void setBillOrgId(Long billOrgId) {
        this.billOrgId = billOrgId;
    }

    public Long getAcctBankId() {
        return acctBankId;
    }

    public void setAcctBankId(Long acctBankId) {
        this.acctBankId = acctBankId;
    }

    public BigDecimal getPayAmt() {
        return payAmt;
    }

    public void setPayAmt(BigDecimal payAmt) {
        this.payAmt = payAmt;
    }

    public Long getPayBillId() {
        return payBillId;
    }

    public void setPayBillId(Long payBillId) {
        this.payBillId = payBillId;
    }

    public String getPayBillType() {
        return payBillType;
    }

    public void setPayBillType(String payBillType) {
        this.payBillType = payBillType;
    }
}
