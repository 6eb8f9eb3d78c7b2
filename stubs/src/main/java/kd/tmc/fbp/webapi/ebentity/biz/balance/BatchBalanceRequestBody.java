package kd.tmc.fbp.webapi.ebentity.biz.balance;

import java.util.List;

/** Treasury base library stand-in: body of the gateway's batch balance request (dates yyyyMMdd). */
public class BatchBalanceRequestBody {
    private List<String> accNos;
    private String startDate;
    private String endDate;
    private String extData;
    private List<String> swiftCode;

    public List<String> getAccNos() {
        return accNos;
    }

    public void setAccNos(List<String> accNos) {
        this.accNos = accNos;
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

    public String getExtData() {
        return extData;
    }

    public void setExtData(String extData) {
        this.extData = extData;
    }

    public List<String> getSwiftCode() {
        return swiftCode;
    }

    public void setSwiftCode(List<String> swiftCode) {
        this.swiftCode = swiftCode;
    }
}
