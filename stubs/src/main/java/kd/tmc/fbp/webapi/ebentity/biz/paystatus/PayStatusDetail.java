package kd.tmc.fbp.webapi.ebentity.biz.paystatus;

/**
 * Treasury base library stand-in: one payment's status change in a gateway pay status body
 * (modifyStatus 12 signed, 13 refused).
 */
public class PayStatusDetail {
    private int modifyStatus;
    private String updateReason;
    private String ebStatus;
    private String ebStatusMsg;
    private String detailSeqID;

    public int getModifyStatus() {
        return modifyStatus;
    }

    public void setModifyStatus(int modifyStatus) {
        this.modifyStatus = modifyStatus;
    }

    public String getUpdateReason() {
        return updateReason;
    }

    public void setUpdateReason(String updateReason) {
        this.updateReason = updateReason;
    }

    public String getEbStatus() {
        return ebStatus;
    }

    public void setEbStatus(String ebStatus) {
        this.ebStatus = ebStatus;
    }

    public String getEbStatusMsg() {
        return ebStatusMsg;
    }

    public void setEbStatusMsg(String ebStatusMsg) {
        this.ebStatusMsg = ebStatusMsg;
    }

    public String getDetailSeqID() {
        return detailSeqID;
    }

    public void setDetailSeqID(String detailSeqID) {
        this.detailSeqID = detailSeqID;
    }
}
