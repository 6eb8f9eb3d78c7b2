package kd.tmc.fbp.service.ebservice.service;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fbp.service.ebservice.bank.StandInBank;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;

/**
 * Treasury base library stand-in: tests the connection to the gateway with a "testConnect" request.
 * The result holds iserror (Boolean) and message (String).
 */
public class TestConnectService {
    public static Map<String, Object> testConnect() {
        EBHeader header = new EBHeader();
        header.setBizType("testConnect");
        header.setRequestTime(System.currentTimeMillis());
        EBRequest<Object> request = new EBRequest<>();
        request.setHeader(header);
        String answerJson = EBServiceExecutor.send(request);
        JSONObject answer = JSON.parseObject(answerJson).getJSONObject("header");
        boolean isError = !StandInBank.OK.equals(answer.getString("errCode"));
        Map<String, Object> result = new HashMap<>(2);
        result.put("iserror", isError);
        result.put("message", isError ? answer.getString("errMsg") : "连接成功。");
        return result;
    }
}
