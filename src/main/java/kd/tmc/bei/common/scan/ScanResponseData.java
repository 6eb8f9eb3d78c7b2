/*
 * Payload of a scanning-system reply; one field is expected per request type, and any field a
 * reply does not set keeps Java's default of null.
 */
package kd.tmc.bei.common.scan;

/**
 * 扫描影像系统响应数据：token 请求返回 accessToken，回单页面请求返回 bankReceiptPageUrl
 */
public class ScanResponseData {
    private String accessToken;
    private String bankReceiptPageUrl;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getBankReceiptPageUrl() {
        return bankReceiptPageUrl;
    }

    public void setBankReceiptPageUrl(String bankReceiptPageUrl) {
        this.bankReceiptPageUrl = bankReceiptPageUrl;
    }
}
