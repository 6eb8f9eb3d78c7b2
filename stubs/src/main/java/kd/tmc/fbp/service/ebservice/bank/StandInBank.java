package kd.tmc.fbp.service.ebservice.bank;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * Bank gateway stand-in: the bank behind the gateway, in process. handle() takes a request as
 * the gateway gets it, {"header":{"bizType", "accNo", ..., "accessToken"}, "body":{...}}, and
 * answers {"header":{"bizType", "errCode", "errMsg"}, "body":{...}}. errCode "0" is success, the
 * body then being the handler's answer; any other code is an error with an empty body: "NO_TOKEN"
 * (no access token), "NOT_SERVED" (no handler for the business type), "REFUSED" (the handler threw,
 * errMsg its message). Handlers are registered per business type and get the whole request.
 */
public final class StandInBank {
    public static final String OK = "0";
    private static final Log logger = LogFactory.getLog(StandInBank.class);
    private static final Map<String, Function<JSONObject, JSONObject>> HANDLERS =
            new ConcurrentHashMap<>();

    static {
        register("testConnect", AccountDesk::testConnect);
        register("pay", Payments::pay);
        register("overseaPay", Payments::pay);
        register("linkpay", Payments::pay);
        register("queryPay", Payments::query);
        register("queryLinkpay", Payments::query);
        register("detail", Statements::detail);
        register("batchBalance", Statements::batchBalance);
        register("receipt", Receipts::receipt);
        register("syncAccount", AccountDesk::syncAccount);
        register("listBankLogin", AccountDesk::listBankLogin);
        register("reconciliation", Reconciliations::statement);
        register("balanceReconciliationQuery", Reconciliations::protocolQuery);
        register("balanceReconciliate", Reconciliations::protocolConfirm);
        register("balanceStatement", Reconciliations::balanceStatement);
        register("balanceReconciliation", Reconciliations::submit);
        register("updateBalanceReconciliationStatus", Reconciliations::feedback);
        register("queryBalanceReconciliation", Reconciliations::status);
    }

    private StandInBank() {
    }

    public static void register(String bizType, Function<JSONObject, JSONObject> handler) {
        HANDLERS.put(bizType, handler);
    }

    public static String handle(String requestJson) {
        JSONObject request = JSON.parseObject(requestJson);
        String bizType = request.getJSONObject("header").getString("bizType");
        Function<JSONObject, JSONObject> handler = HANDLERS.get(bizType);
        JSONObject header = new JSONObject();
        JSONObject body = new JSONObject();
        header.put("bizType", bizType);
        header.put("errCode", OK);
        header.put("errMsg", "");
        if (StringUtils.isEmpty(request.getJSONObject("header").getString("accessToken"))) {
            header.put("errCode", "NO_TOKEN");
            header.put("errMsg", "request has no access token");
        } else if (handler == null) {
            header.put("errCode", "NOT_SERVED");
            header.put("errMsg", "bank does not serve " + bizType);
        } else {
            try {
                body = handler.apply(request);
            } catch (RuntimeException e) {
                String errMsg = e.getMessage() == null ? e.toString() : e.getMessage();
                logger.info("bank refused " + bizType + ": " + errMsg);
                header.put("errCode", "REFUSED");
                header.put("errMsg", errMsg);
            }
        }
        JSONObject answer = new JSONObject();
        answer.put("header", header);
        answer.put("body", body);
        return answer.toJSONString();
    }
}
