package kd.tmc.bei.business.ocr.api;

/**
 * 扫描（影像）系统服务
 */
public interface ScanService {

    /**
     * 获取扫描系统银行回单页面地址
     *
     * @param clientId     客户端id
     * @param clientSercet 客户端密钥，用于生成签名
     * @param url          扫描系统地址
     * @param phone        当前用户手机号
     * @return 银行回单页面url
     */
    String getScanSystem(String clientId, String clientSercet, String url, String phone);
}
