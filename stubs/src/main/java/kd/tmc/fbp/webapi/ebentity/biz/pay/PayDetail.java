package kd.tmc.fbp.webapi.ebentity.biz.pay;

/** Treasury base library stand-in: one payment of a gateway pay request. */
public class PayDetail {
    private String detailSeqID;
    private String amount;
    private String fileList;
    private String recAccNo;
    private String recAccName;
    private String recBankName;

    public String getDetailSeqID() {
        return detailSeqID;
    }

    public void setDetailSeqID(String detailSeqID) {
        this.detailSeqID = detailSeqID;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getFileList() {
        return fileList;
    }

    public void setFileList(String fileList) {
        this.fileList = fileList;
    }

    public String getRecAccNo() {
        return recAccNo;
    }

    public void setRecAccNo(String recAccNo) {
        this.recAccNo = recAccNo;
    }

    public String getRecAccName() {
        return recAccName;
    }

    public void setRecAccName(String recAccName) {
        this.recAccName = recAccName;
    }

    public String getRecBankName() {
        return recBankName;
    }

    public void setRecBankName(String recBankName) {
        this.recBankName = recBankName;
    }
}
