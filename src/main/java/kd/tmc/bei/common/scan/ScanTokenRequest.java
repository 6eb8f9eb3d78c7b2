/*
 * Mutable holder for the parameters of a scanning-system token request, filled through setters
 * before it is sent.
 */
package kd.tmc.bei.common.scan;

/**
 * 扫描影像系统获取token的请求参数
 */
public class ScanTokenRequest {
    private String clientId;
    /** md5(clientId + clientSecret + timestamp) */
    private String sign;
    /**
     * This must be the same value that was hashed into sign, or the two will not agree; the client
     * secret has no field and enters the request only through that hash.
     */
    private long timestamp;
    private String fphoneNumber;
    private String language;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getFphoneNumber() {
        return fphoneNumber;
    }

    public void setFphoneNumber(String fphoneNumber) {
        this.fphoneNumber = fphoneNumber;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
