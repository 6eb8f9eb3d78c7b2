/*
 * Obtains the scan system's bank receipt page URL with two HTTP calls made in order. The first is
 * a signed POST for an access token; the second is a GET that passes that token and returns the
 * page URL. Both calls go through execute, which opens a new client, reads the body as UTF-8 and
 * parses it. It turns a communication error or a non-success code into a business exception, and
 * nothing is kept between calls.
 */
package kd.tmc.bei.business.ocr.impl;

import com.alibaba.fastjson.JSON;

import java.io.IOException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.bei.business.ocr.api.ScanService;
import kd.tmc.bei.common.scan.ScanResponse;
import kd.tmc.bei.common.scan.ScanTokenRequest;
import kd.tmc.fbp.service.ebservice.errorcode.ErrorCodeUtils;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 扫描系统服务：每次调用按客户端重新签名获取token，不共享缓存，连接用完即关闭
 */
public class ScanService2Impl implements ScanService {

    private static final Log logger = LogFactory.getLog(ScanService2Impl.class);

    @Override
    public String getScanSystem(String clientId, String clientSercet, String url, String phone) {
        // Adding a missing trailing slash lets the fixed relative paths below be appended
        // directly.
        String baseUrl = url.endsWith("/") ? url : url + "/";
        // 签名：clientId + 密钥 + 时间戳 的MD5，时间戳与请求中的一致
        long timestamp = System.currentTimeMillis();
        ScanTokenRequest tokenRequest = new ScanTokenRequest();
        tokenRequest.setClientId(clientId);
        tokenRequest.setSign(DigestUtils.md5Hex(clientId + clientSercet + timestamp));
        tokenRequest.setTimestamp(timestamp);
        tokenRequest.setFphoneNumber(phone);
        // The language is fixed, and the phone number names the user the token is requested for.
        tokenRequest.setLanguage("zh-CN");

        HttpPost tokenPost = new HttpPost(baseUrl + "archivebase/scan/login/token");
        tokenPost.setEntity(new StringEntity(JSON.toJSONString(tokenRequest), ContentType.APPLICATION_JSON));
        // A failure here stops the method before the page request is sent. Both requests report
        // with code "TOKEN" and differ only in resource key and message template.
        String token = execute(tokenPost, "ScanService2Impl_0", "获取TOKEN失败：%s。").getData().getAccessToken();

        // The token travels as a query parameter of the page request.
        HttpGet pageGet = new HttpGet(baseUrl + "imgsys/bill/erp/bankReceipt/bankReceiptPageUrl?access_token=" + token);
        return execute(pageGet, "ScanService2Impl_1", "跳转扫描系统失败：%s。").getData().getBankReceiptPageUrl();
    }

    /**
     * 发送请求并解析应答，通信失败或应答码不为0000时抛出异常
     */
    private ScanResponse execute(HttpRequestBase request, String resKey, String errFormat) {
        String body;
        // The try block closes both the client and the response, including when reading the body
        // fails.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            body = EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (IOException e) {
            // The I/O exception is logged, and its message becomes the detail in the thrown
            // error's text.
            logger.error(e);
            throw new EBBizNCException(ErrorCodeUtils.create("TOKEN",
                    String.format(ResManager.loadKDString(errFormat, resKey, "tmc-bei-business"), e.getMessage())));
        }
        // Parsing happens after the connection is closed. A body that parses to null is reported
        // with the raw body as its detail; otherwise the response's description is used.
        ScanResponse scanResponse = JSON.parseObject(body, ScanResponse.class);
        if (scanResponse == null || !"0000".equals(scanResponse.getErrcode())) {
            throw new EBBizNCException(ErrorCodeUtils.create("TOKEN", String.format(ResManager.loadKDString(errFormat, resKey,
                    "tmc-bei-business"), scanResponse == null ? body : scanResponse.getDescription())));
        }
        return scanResponse;
    }
}
