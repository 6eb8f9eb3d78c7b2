/*
 * Holds the inputs and outputs of a predict-date calculation for one bank account. The inputs are
 * the bank function, company id, account id and a start/end date window. The outputs are a
 * predicted date plus the permit and change flags, which callers fill in through setters. Until
 * they are set, predictDate is null and permit and change are false.
 */
package kd.tmc.bei.business.bean;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * description: 用于推算预测日期
 */
public class AccountPredictDateResult {

    private String bankFunction;
    private Long company;
    private Long accountId;
    private Date startDate;
    private Date endDate;
    private Date predictDate;
    /**
     * Primitive flags default to false, so a result that is never evaluated reads as not permitted
     * and unchanged.
     */
    private boolean permit;
    private boolean change;
    private DynamicObject accountBank;

    public AccountPredictDateResult(){}

    /**
     * Takes the ids directly and leaves accountBank null, so getAccountBank returns null for
     * results built this way.
     */
    public AccountPredictDateResult(String bankFunction, Long company, Long accountId, Date startDate, Date endDate) {
        this.bankFunction = bankFunction;
        this.company = company;
        this.accountId = accountId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * Derives company and accountId from the account record, so accountBank and its "company"
     * reference must be non-null; otherwise the dereference below throws a NullPointerException.
     * For example, a record with id 100 whose company has id 7 gives accountId 100 and company 7.
     */
    public AccountPredictDateResult(String bankFunction, Date startDate, Date endDate, DynamicObject accountBank) {
        this.bankFunction = bankFunction;
        this.startDate = startDate;
        this.endDate = endDate;
        this.accountBank = accountBank;
        this.company = accountBank.getDynamicObject("company").getLong("id");
        this.accountId = accountBank.getLong("id");
    }

    public String getBankFunction() {
        return bankFunction;
    }

    public void setBankFunction(String bankFunction) {
        this.bankFunction = bankFunction;
    }

    public Long getCompany() {
        return company;
    }

    public void setCompany(Long company) {
        this.company = company;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getPredictDate() {
        return predictDate;
    }

    public void setPredictDate(Date predictDate) {
        this.predictDate = predictDate;
    }

    public boolean isPermit() {
        return permit;
    }

    public void setPermit(boolean permit) {
        this.permit = permit;
    }

    public boolean isChange() {
        return change;
    }

    public void setChange(boolean change) {
        this.change = change;
    }

    public DynamicObject getAccountBank() {
        return accountBank;
    }

    public void setAccountBank(DynamicObject accountBank) {
        this.accountBank = accountBank;
    }
}
