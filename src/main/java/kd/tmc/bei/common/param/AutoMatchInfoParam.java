/*
 * Carries one match between a transaction detail and a business bill or one of its entries. It is
 * a plain bean with a no-argument constructor, a full constructor, and a getter and setter for
 * each field. It holds no logic and checks nothing, so any field may be null.
 */
package kd.tmc.bei.common.param;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 自动勾对信息：一条交易明细与一张业务单据（或其分录）的匹配，以JSON传给勾对的各分支服务
 */
public class AutoMatchInfoParam {
    /** 交易明细实体 */
    private String transDetailType;
    /** 交易明细编号 */
    private String transDetailNo;
    /** 交易明细id */
    private Long transDetailId;
    /** 业务单据实体 */
    private String recedBillType;
    /** 业务单据编号 */
    private String recedBillNumber;
    /** 业务单据id */
    private Long recedBillId;
    /** 业务单据分录id，按表头匹配时为空 */
    private Long recedBillEntryId;
    /** 币别id */
    private Long currencyId;
    /** 金额类型（兑换单：buy/sell/fee） */
    private String amtType;
    /** 匹配金额 */
    private BigDecimal amount;
    /** 对账标识码 */
    private String bankCheckFlag;
    /** 业务日期 */
    private Date traceDate;

    /**
     * Leaves every field null. Objects built this way are filled through the setters, for example
     * when read back from JSON.
     */
    public AutoMatchInfoParam() {
    }

    /**
     * Arguments follow the field order: detail, then bill, entry, currency, amount type, amount,
     * check flag and date. Nothing is validated or copied, so the caller's Date object is stored
     * as is and later changes to it show here.
     */
    public AutoMatchInfoParam(String transDetailType, String transDetailNo, Long transDetailId, String recedBillType,
                              String recedBillNumber, Long recedBillId, Long recedBillEntryId, Long currencyId,
                              String amtType, BigDecimal amount, String bankCheckFlag, Date traceDate) {
        this.transDetailType = transDetailType;
        this.transDetailNo = transDetailNo;
        this.transDetailId = transDetailId;
        this.recedBillType = recedBillType;
        this.recedBillNumber = recedBillNumber;
        this.recedBillId = recedBillId;
        this.recedBillEntryId = recedBillEntryId;
        this.currencyId = currencyId;
        this.amtType = amtType;
        this.amount = amount;
        this.bankCheckFlag = bankCheckFlag;
        this.traceDate = traceDate;
    }

    public String getTransDetailType() {
        return transDetailType;
    }

    public void setTransDetailType(String transDetailType) {
        this.transDetailType = transDetailType;
    }

    public String getTransDetailNo() {
        return transDetailNo;
    }

    public void setTransDetailNo(String transDetailNo) {
        this.transDetailNo = transDetailNo;
    }

    public Long getTransDetailId() {
        return transDetailId;
    }

    public void setTransDetailId(Long transDetailId) {
        this.transDetailId = transDetailId;
    }

    public String getRecedBillType() {
        return recedBillType;
    }

    public void setRecedBillType(String recedBillType) {
        this.recedBillType = recedBillType;
    }

    public String getRecedBillNumber() {
        return recedBillNumber;
    }

    public void setRecedBillNumber(String recedBillNumber) {
        this.recedBillNumber = recedBillNumber;
    }

    public Long getRecedBillId() {
        return recedBillId;
    }

    public void setRecedBillId(Long recedBillId) {
        this.recedBillId = recedBillId;
    }

    /**
     * Null means the match is against the bill header rather than an entry.
     */
    public Long getRecedBillEntryId() {
        return recedBillEntryId;
    }

    public void setRecedBillEntryId(Long recedBillEntryId) {
        this.recedBillEntryId = recedBillEntryId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getAmtType() {
        return amtType;
    }

    public void setAmtType(String amtType) {
        this.amtType = amtType;
    }

    /**
     * Returned as stored; no scale or rounding is applied.
     */
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getBankCheckFlag() {
        return bankCheckFlag;
    }

    public void setBankCheckFlag(String bankCheckFlag) {
        this.bankCheckFlag = bankCheckFlag;
    }

    /**
     * Returns the same Date object that was set, not a copy.
     */
    public Date getTraceDate() {
        return traceDate;
    }

    public void setTraceDate(Date traceDate) {
        this.traceDate = traceDate;
    }
}
