/*
 * Plain mutable holder of a scanning-system reply: an outcome code and message beside a data
 * payload that carries either a token or a receipt page URL.
 */
package kd.tmc.bei.common.scan;

/**
 * 扫描影像系统的响应：errcode 为 0000 时成功
 */
public class ScanResponse {
    /**
     * Kept as a String, so the success code must be compared as text, with its leading zeros.
     */
    private String errcode;
    private String description;
    private ScanResponseData data;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ScanResponseData getData() {
        return data;
    }

    public void setData(ScanResponseData data) {
        this.data = data;
    }
}
