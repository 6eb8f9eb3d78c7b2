/*
 * Plain mutable holder that stores the lists and map it is given without copying or validating
 * them. Every field starts null or zero except progress, so a result that carries only an error
 * message still reports -1. TransDetailQueryConsumer joins the non-blank error messages of all
 * returned results with ";" to decide whether a request failed.
 */
package kd.tmc.bei.business.opservice.result;

import java.util.List;
import java.util.Map;

import kd.tmc.fbp.webapi.ebentity.biz.detail.Detail;

/**
 * 交易明细下载结果（一页）：银行返回的明细、总数与进度，以及待匹配的新增/更新明细
 */
public class TransDetailResult {

    /**
     * A blank or null value marks a page that succeeded; any other text makes the whole request
     * fail in the consumer.
     */
    private String errMsg;
    /**
     * 失败结果对应的银行账户id
     */
    private Long billId;
    private int totalCount;
    /**
     * 银行的下载进度，0 表示银行未在下载该币别；未返回进度时为 -1，失败结果因此仍会被收集
     */
    private int progress = -1;
    private Map<String, Object> matchMap;
    private List<String> detailIds;
    private List<Detail> details;

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public Map<String, Object> getMatchMap() {
        return matchMap;
    }

    public void setMatchMap(Map<String, Object> matchMap) {
        this.matchMap = matchMap;
    }

    public List<String> getDetailIds() {
        return detailIds;
    }

    public void setDetailIds(List<String> detailIds) {
        this.detailIds = detailIds;
    }

    public List<Detail> getDetails() {
        return details;
    }

    public void setDetails(List<Detail> details) {
        this.details = details;
    }
}
