/*
 * Plain holder for one receipt's OCR result; the map is stored as given, without copying, and both
 * fields stay null until set.
 */
package kd.tmc.bei.common.constants;

import java.util.Map;

/**
 * 电子回单OCR识别结果：请求号及识别出的字段（字段标识-值）
 */
public class OcrReceiptBean {
    private String requestId;
    private Map<String, String> data;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }
}
