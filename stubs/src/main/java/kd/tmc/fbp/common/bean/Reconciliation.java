package kd.tmc.fbp.common.bean;

import java.util.ArrayList;
import java.util.List;

/** Treasury base library stand-in: the structured data of an electronic statement file (see OFDReconciliationUtils); balances are decimal texts. */
public class Reconciliation {
    private String accNo;
    private String accName;
    private String currency;
    private String year;
    private String month;
    private String identificationCode;
    private String bankBranch;
    private String codeCustomer;
    private String accountBalance;
    private String reserveBalance;
    private String frozenBalance;
    private String overdraftBalance;
    private String availableBalance;
    private List<ReconciliationRecord> details = new ArrayList<>();

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getAccName() {
        return accName;
    }

    public void setAccName(String accName) {
        this.accName = accName;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getIdentificationCode() {
        return identificationCode;
    }

    public void setIdentificationCode(String identificationCode) {
        this.identificationCode = identificationCode;
    }

    public String getBankBranch() {
        return bankBranch;
    }

    public void setBankBranch(String bankBranch) {
        this.bankBranch = bankBranch;
    }

    public String getCodeCustomer() {
        return codeCustomer;
    }

    public void setCodeCustomer(String codeCustomer) {
        this.codeCustomer = codeCustomer;
    }

    public String getAccountBalance() {
        return accountBalance;
    }

    public void setAccountBalance(String accountBalance) {
        this.accountBalance = accountBalance;
    }

    public String getReserveBalance() {
        return reserveBalance;
    }

    public void setReserveBalance(String reserveBalance) {
        this.reserveBalance = reserveBalance;
    }

    public String getFrozenBalance() {
        return frozenBalance;
    }

    public void setFrozenBalance(String frozenBalance) {
        this.frozenBalance = frozenBalance;
    }

    public String getOverdraftBalance() {
        return overdraftBalance;
    }

    public void setOverdraftBalance(String overdraftBalance) {
        this.overdraftBalance = overdraftBalance;
    }

    public String getAvailableBalance() {
        return availableBalance;
    }

    public void setAvailableBalance(String availableBalance) {
        this.availableBalance = availableBalance;
    }

    public List<ReconciliationRecord> getDetails() {
        return details;
    }

    public void setDetails(List<ReconciliationRecord> details) {
        this.details = details;
    }
}
