package kd.tmc.fbp.webapi.ebentity.biz.queryreceipt;

/** Treasury base library stand-in: body of the gateway's receipt request (dates yyyyMMdd). */
public class QueryReceiptRequestBody {
    private String accNo;
    private String startDate;
    private String endDate;

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
