package kd.tmc.fbp.common.bean;

import java.math.BigDecimal;

/** Treasury base library stand-in: one booking of an electronic statement; dates as yyyy-MM-dd, times as yyyy-MM-dd HH:mm:ss, the credit/debit mark D or C. */
public class ReconciliationRecord {
    private String journalAccountOfBookkeeping;
    private String transDate;
    private String transTime;
    private String identificationOfCreditOrDebit;
    private BigDecimal transactionAmount;
    private String debitOrCreditOfBalance;
    private String accountBalance;
    private String oppAccNo;
    private String oppAccName;
    private String note;
    private String numberOfBankElectronicReceipt;
    private String typesOfBusinessProducts;
    private String typeOfSourceDocument;
    private String numberOfSourceDocument;
    private String transactionCode;
    private String bookkeeper;
    private String otherAccountingInformation;
    private String businessSerialNumber;

    public String getJournalAccountOfBookkeeping() {
        return journalAccountOfBookkeeping;
    }

    public void setJournalAccountOfBookkeeping(String journalAccountOfBookkeeping) {
        this.journalAccountOfBookkeeping = journalAccountOfBookkeeping;
    }

    public String getTransDate() {
        return transDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getTransTime() {
        return transTime;
    }

    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    public String getIdentificationOfCreditOrDebit() {
        return identificationOfCreditOrDebit;
    }

    public void setIdentificationOfCreditOrDebit(String identificationOfCreditOrDebit) {
        this.identificationOfCreditOrDebit = identificationOfCreditOrDebit;
    }

    public BigDecimal getTransactionAmount() {
        return transactionAmount;
    }

    public void setTransactionAmount(BigDecimal transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    public String getDebitOrCreditOfBalance() {
        return debitOrCreditOfBalance;
    }

    public void setDebitOrCreditOfBalance(String debitOrCreditOfBalance) {
        this.debitOrCreditOfBalance = debitOrCreditOfBalance;
    }

    public String getAccountBalance() {
        return accountBalance;
    }

    public void setAccountBalance(String accountBalance) {
        this.accountBalance = accountBalance;
    }

    public String getOppAccNo() {
        return oppAccNo;
    }

    public void setOppAccNo(String oppAccNo) {
        this.oppAccNo = oppAccNo;
    }

    public String getOppAccName() {
        return oppAccName;
    }

    public void setOppAccName(String oppAccName) {
        this.oppAccName = oppAccName;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNumberOfBankElectronicReceipt() {
        return numberOfBankElectronicReceipt;
    }

    public void setNumberOfBankElectronicReceipt(String numberOfBankElectronicReceipt) {
        this.numberOfBankElectronicReceipt = numberOfBankElectronicReceipt;
    }

    public String getTypesOfBusinessProducts() {
        return typesOfBusinessProducts;
    }

    public void setTypesOfBusinessProducts(String typesOfBusinessProducts) {
        this.typesOfBusinessProducts = typesOfBusinessProducts;
    }

    public String getTypeOfSourceDocument() {
        return typeOfSourceDocument;
    }

    public void setTypeOfSourceDocument(String typeOfSourceDocument) {
        this.typeOfSourceDocument = typeOfSourceDocument;
    }

    public String getNumberOfSourceDocument() {
        return numberOfSourceDocument;
    }

    public void setNumberOfSourceDocument(String numberOfSourceDocument) {
        this.numberOfSourceDocument = numberOfSourceDocument;
    }

    public String getTransactionCode() {
        return transactionCode;
    }

    public void setTransactionCode(String transactionCode) {
        this.transactionCode = transactionCode;
    }

    public String getBookkeeper() {
        return bookkeeper;
    }

    public void setBookkeeper(String bookkeeper) {
        this.bookkeeper = bookkeeper;
    }

    public String getOtherAccountingInformation() {
        return otherAccountingInformation;
    }

    public void setOtherAccountingInformation(String otherAccountingInformation) {
        this.otherAccountingInformation = otherAccountingInformation;
    }

    public String getBusinessSerialNumber() {
        return businessSerialNumber;
    }

    public void setBusinessSerialNumber(String businessSerialNumber) {
        this.businessSerialNumber = businessSerialNumber;
    }
}
