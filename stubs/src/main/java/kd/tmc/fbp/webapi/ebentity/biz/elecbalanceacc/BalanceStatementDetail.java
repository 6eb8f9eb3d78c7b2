package kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc;

/**
 * Treasury base library stand-in: one account's balance statement in the gateway's balance
 * statement answer (flag 1: file attached).
 */
public class BalanceStatementDetail {
    private String accNo;
    private String month;
    private String currency;
    private String balance;
    private String statementNo;
    private int flag;
    private String filePath;

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getStatementNo() {
        return statementNo;
    }

    public void setStatementNo(String statementNo) {
        this.statementNo = statementNo;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
