package kd.tmc.fbp.service.ebservice.service;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.service.ebservice.bank.StandInBank;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;

/**
 * Treasury base library stand-in: tests the connection to the gateway with the stored service
 * configuration (bei_serviceconfig; its first record, as the configuration's other readers take
 * it). Each enabled service (isenable: serveraddress, customerid; isenable2: serveraddress2,
 * customerid2) is tried with a "testConnect" request whose body holds its serverAddress and
 * customerId. No enabled service, or one without its address ("http://" alone counts as none),
 * fails before any request. The result holds iserror (Boolean) and message (String).
 */
public class TestConnectService {
    public static Map<String, Object> testConnect() {
        DynamicObjectCollection configs = QueryServiceHelper.query("bei_serviceconfig",
                "isenable,serveraddress,customerid,isenable2,serveraddress2,customerid2", null);
        DynamicObject config = configs.isEmpty() ? null : configs.get(0);
        boolean tried = false;
        for (String suffix : new String[]{"", "2"}) {
            if (config == null || !config.getBoolean("isenable" + suffix)) {
                continue;
            }
            String address = config.getString("serveraddress" + suffix);
            if (address == null || StringUtils.isBlank(address.replace("http://", ""))) {
                return result(true, "银企服务的服务器地址为空，无法连接。");
            }
            EBHeader header = new EBHeader();
            header.setBizType("testConnect");
            header.setRequestTime(System.currentTimeMillis());
            JSONObject body = new JSONObject();
            body.put("serverAddress", address);
            body.put("customerId", config.getString("customerid" + suffix));
            EBRequest<Object> request = new EBRequest<>();
            request.setHeader(header);
            request.setBody(body);
            JSONObject answer = JSON.parseObject(EBServiceExecutor.send(request)).getJSONObject("header");
            if (!StandInBank.OK.equals(answer.getString("errCode"))) {
                return result(true, answer.getString("errMsg"));
            }
            tried = true;
        }
        return tried ? result(false, "连接成功。") : result(true, "未启用银企服务，请先启用并填写服务器地址和客户ID号。");
    }

    private static Map<String, Object> result(boolean isError, String message) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("iserror", isError);
        result.put("message", message);
        return result;
    }
}
