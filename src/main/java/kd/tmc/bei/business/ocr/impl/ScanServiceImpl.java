/*
 * Connects to an external scan and image system over HTTP. Each path first builds a signed token
 * request with getTokenRequestBody and then gets an access token from getToken; the token is then
 * used to fetch a bank receipt page url, to build an image view url, or to download an image.
 * getToken serves a token from the distributed cache while it is under two hours old and otherwise
 * posts for a new one. The cache entries are keyed by client id and phone, so callers with the
 * same pair share one token. Every path is appended to the base url as it is given.
 */
package kd.tmc.bei.business.ocr.impl;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.bei.business.ocr.api.ScanService;
import kd.tmc.bei.common.scan.ScanResponse;
import kd.tmc.bei.common.scan.ScanResponseData;
import kd.tmc.bei.common.scan.ScanTokenRequest;
import kd.tmc.fbp.common.helper.TmcCacheHelper;
import kd.tmc.fbp.service.ebservice.errorcode.ErrorCodeUtils;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class ScanServiceImpl implements ScanService {

    private static final Log logger = LogFactory.getLog(ScanServiceImpl.class);
    /**
     * The cache is shared; the token and its time are stored under keys of the client id and phone
     * it was issued for.
     */
    private static DistributeSessionlessCache cache = TmcCacheHelper.getSessionlessCacheInstance();

    //token过期时间
    private static final int TOKEN_TIMEOUT_MINUTES_HOUR = 2;

    /**
     * Returns the bank receipt page url. A failure while getting either the token or the page
     * reaches the caller as an EBBizNCException with code TOKEN.
     */
    @Override
    public String getScanSystem(String clientId, String clientSercet, String url, String phone) {
        return getPageUrl(clientId, clientSercet, url, phone);
    }
    /**
     * 获取token请求的jsonBody参数
     */
    private static String getTokenRequestBody(String clientId, String clientSercet, String phone){

        StringBuilder sb = new StringBuilder();
        // One clock reading is used both inside the md5 sign and as the timestamp field, so the
        // signed value and the sent value always match; reading the clock twice could make them
        // differ by a millisecond.
        long currentTimeMillis = System.currentTimeMillis();
        String timestamp = String.valueOf(currentTimeMillis);

        sb.append(clientId);
        sb.append(clientSercet);
        sb.append(timestamp);
        // The sign is the lowercase hex md5 of client id, secret and timestamp joined with no
        // separator, and the secret itself never goes into the body.
        String sign = DigestUtils.md5Hex(sb.toString());
        ScanTokenRequest request = new ScanTokenRequest();
        request.setClientId(clientId);
        request.setSign(sign);
        request.setTimestamp(currentTimeMillis);
        request.setFphoneNumber(phone);
        request.setLanguage("zh-CN");

        return JSON.toJSONString(request);
    }

    /**
     * 获取扫描系统银行回单页面url
     */
    private String getPageUrl(String clientId, String clientSercet, String url, String phone) {

        // A fresh body with a new timestamp and sign is built on every call, even though getToken
        // sends it only when no valid cached token exists.
        String jsonBody = getTokenRequestBody(clientId, clientSercet, phone);
        logger.info("ScanServiceImpl.getPageUrl jsonBody=" + jsonBody);
        return doPost(url, jsonBody);
    }

    /**
     * 下载影像
     */
    public static InputStream getImage(String clientId, String clientSercet, String url, String phone, String fileId) {
        // Returns null when the request fails with an IOException; the image is read whole, so the
        // client and response are closed here.
        String imgsysUrl = getImgsysUrl(clientId, clientSercet, url, phone, fileId);

        // The token and fileId reach the image system only through the query string built by
        // getImgsysUrl.
        HttpGet httpGet = new HttpGet(imgsysUrl);

        InputStream content = null;
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
             CloseableHttpResponse response = httpClient.execute(httpGet)) {
            content = new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
        } catch (IOException e) {
            logger.error(e);
        }

        return content;
    }

    /**
     * 查看影像
     */
    public static String getImgsysUrl(String clientId, String clientSercet, String url, String phone, String fileId) {

        String jsonBody = getTokenRequestBody(clientId, clientSercet, phone);
        // This static path calls getToken directly, so it shares the same cached token as the page
        // url path for the same client id and phone.
        String token = getToken(url, jsonBody);
        // Like doPost and getToken, this appends a path with no leading slash to a base url that
        // ends with one.
        return url + "imgsys/bill/erp/bankReceipt/view?access_token=" + token + "&fileId=" + fileId;
    }


    private  String doPost(String url, String body) {
        String token = getToken(url, body);
        logger.info("ScanServiceImpl.doPost token obtained");

        logger.info("ScanServiceImpl.doPost URL=" + url + "imgsys/bill/erp/bankReceipt/bankReceiptPageUrl");

        // The page request is a GET that carries the token as the access_token query parameter.
        HttpGet httpGet = new HttpGet(url + "imgsys/bill/erp/bankReceipt/bankReceiptPageUrl?access_token=" + token);

        String responseBody;
        // Get createConnection
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
             CloseableHttpResponse response = httpClient.execute(httpGet)) {
            logger.info("ScanServiceImpl.doPost response=" + response);
            // The whole body is read as a string inside the try, before the response and client
            // are closed.
            responseBody = EntityUtils.toString(response.getEntity());
            logger.info("ScanServiceImpl.doPost responseDody=" + responseBody);
        } catch (Exception e) {
            // Every exception, not only IOException, is logged and rewrapped with its message
            // inserted into the localized text.
            logger.error(e);
            throw new EBBizNCException(ErrorCodeUtils.create("TOKEN", ResManager.loadKDString("跳转扫描系统失败：%s。", "ScanServiceImpl_0", "tmc-bei-business", new Object[]{e.getMessage()})));
        }

        // Only errcode 0000 counts as success; any other code raises the same error type, this
        // time with the server's description.
        ScanResponse osResponse= JSON.parseObject(responseBody,ScanResponse.class);
        if (!"0000".equals(osResponse.getErrcode())) {
            throw new EBBizNCException(ErrorCodeUtils.create("TOKEN", ResManager.loadKDString("跳转扫描系统失败：%s。", "ScanServiceImpl_0", "tmc-bei-business", new Object[]{osResponse.getDescription()})));
        }

        return osResponse.getData().getBankReceiptPageUrl();
    }


    /**
     * Returns the token cached for the body's client id and phone while it is younger than the
     * timeout; otherwise it posts the signed body and caches the new token together with the
     * current time.
     */
    private static String getToken(String url, String body){

        // The cache key is rebuilt by parsing the JSON body back into a request, so the body must
        // carry clientId and fphoneNumber. For client A and phone B the keys are imisys_token_A_B
        // and imisys_timeout_A_B.
        ScanTokenRequest tokenRequest = JSON.parseObject(body, ScanTokenRequest.class);
        String identity = tokenRequest.getClientId() + "_" + tokenRequest.getFphoneNumber();
        //缓存存入之后两个小时过期，过期了再重新获取
        String token = (String)cache.get("imisys_token_" + identity);
        // A token is reused only when its entry exists and its time entry shows it is under the
        // timeout; a missing time entry counts as expired.
        if (token != null && !isTokenExpired(identity)){
            logger.info("请求影像系统获取token存在有效缓存");
            return token;
        }

        // The body is posted as JSON to this login path, with the content type set on both the
        // request header and the entity.
        String tokenUrl = url + "archivebase/scan/login/token";
        logger.info("请求影像系统获取token的url:" + tokenUrl);
        HttpPost httpPost = new HttpPost(tokenUrl);
        httpPost.addHeader("Content-Type", "application/json; charset=UTF-8");
        StringEntity entity = new StringEntity(body,"UTF-8");
        entity.setContentType("text/json");
        entity.setContentEncoding(new BasicHeader("Content-Type", "application/json; charset=UTF-8")); //发送json数据需要设置contentType
        httpPost.setEntity(entity);

        String responseBody;
        logger.info("请求影像系统获取token的body:" + body);
        // Get createConnection
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
             CloseableHttpResponse response = httpClient.execute(httpPost)) {
            responseBody = EntityUtils.toString(response.getEntity());
            logger.info("请求影像系统获取token的响应已返回");
        } catch (Exception e) {
            // Connection and read failures lose their message here; the caller sees only the fixed
            // text.
            logger.error(e);
            throw new EBBizNCException(ErrorCodeUtils.create("TOKEN", ResManager.loadKDString("获取TOKEN失败。", "ScanServiceImpl_1", "tmc-bei-business", new Object[]{})));
        }

        ScanResponse result = JSON.parseObject(responseBody, ScanResponse.class);
        // Unlike doPost, the server's description is placed into the localized text with
        // String.format.
        if (!"0000".equals(result.getErrcode())) {
            throw new EBBizNCException(ErrorCodeUtils.create("TOKEN", String.format(ResManager.loadKDString("获取TOKEN失败：%s。", "ScanServiceImpl_3", "tmc-bei-business", new Object[]{}), result.getDescription())));
        }

        ScanResponseData data = result.getData();
        String accessToken = data.getAccessToken();
        // The stored time is taken after the response arrives, so the two hours run from when the
        // token was received rather than when it was requested.
        String timeStr = System.currentTimeMillis() + "";
        cache.put("imisys_timeout_" + identity, timeStr);
        cache.put("imisys_token_" + identity, accessToken);
        return accessToken;
    }

    /**
     * token时间是否过期
     * @return  是否过期
     */
    private static boolean isTokenExpired(String identity) {
        String timeStr = (String)cache.get("imisys_timeout_" + identity);
        if (timeStr != null) {
            try {
                long currTime = System.currentTimeMillis();
                // A stored value that is not a number makes parseLong throw; the empty catch
                // swallows it, and control falls through to return true, which forces a new token.
                long prevTime = Long.parseLong(timeStr);
                // This value is in whole hours, truncated: 119 minutes
                // gives 1 (still valid) and 120 minutes gives 2 (expired).
                long hourDiff = ((currTime - prevTime) / 1000) / 60 / 60;
                return hourDiff >= TOKEN_TIMEOUT_MINUTES_HOUR;
            } catch (Exception ignored) {
            }
        }
        // Reaching this line means there is no stored time or it could not be read, and either
        // case is treated as expired.
        return true;
    }
}
