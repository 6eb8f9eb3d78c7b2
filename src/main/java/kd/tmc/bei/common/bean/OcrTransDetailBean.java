/*
 * Plain holder for a transaction detail OCR result; the list and its maps are stored as given, one
 * map per recognised row keyed by field identifier.
 */
package kd.tmc.bei.common.bean;

import java.util.List;
import java.util.Map;

/**
 * 交易明细（流水）OCR识别结果：请求号及识别出的明细行（每行字段标识-值）
 */
public class OcrTransDetailBean {
    private String requestId;
    private List<Map<String, String>> data;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public List<Map<String, String>> getData() {
        return data;
    }

    public void setData(List<Map<String, String>> data) {
        this.data = data;
    }
}
