package kd.tmc.fbp.webapi.ebentity.biz.querypay;

/** Treasury base library stand-in: body of the gateway's pay query request. */
public class QueryPayRequestBody {
    private String batchSeqId;
    private String extData;

    public String getBatchSeqId() {
        return batchSeqId;
    }

    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }

    public String getExtData() {
        return extData;
    }

    public void setExtData(String extData) {
        this.extData = extData;
    }
}
