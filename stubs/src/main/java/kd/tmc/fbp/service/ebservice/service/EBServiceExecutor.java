package kd.tmc.fbp.service.ebservice.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.service.ebservice.bank.StandInBank;
import kd.tmc.fbp.service.ebservice.errorcode.ErrorCodeUtils;
import kd.tmc.fbp.service.ebservice.exception.EBBizException;
import kd.tmc.fbp.service.ebservice.log.BankLogService;
import kd.tmc.fbp.service.ebservice.token.AccessTokenManager;
import kd.tmc.fbp.webapi.ebentity.EBRequest;

/**
 * Treasury base library stand-in: runs a gateway call. After validate and beforeRequest, the
 * request is built, logged and sent as JSON to the stand-in bank; the JSON of the answer's body
 * goes to handleResultBody, or to handleEBException when the bank answered with an error or the
 * handling failed. A failure before the answer came back goes to rollback.
 */
public class EBServiceExecutor implements IEBServiceExecutor {
    private static final Log logger = LogFactory.getLog(EBServiceExecutor.class);

    @Override
    public <R> R execute(IEBService<R> service) {
        BankLogService logService;
        String answerJson;
        try {
            if (!service.validate()) {
                return service.getEBResult();
            }
            service.beforeRequest();
            logService = new BankLogService(service.getBankLogInfo());
            EBRequest<?> request = service.getRequestBuilder().buildRequest();
            logService.setRequest(request);
            logService.save();
            answerJson = send(request);
        } catch (Exception e) {
            try {
                service.rollback(ExceptionUtils.getExceptionStackTraceMessage(e), e);
            } catch (Exception ex) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
            }
            return service.getEBResult();
        }
        logService.setResponse(answerJson);
        JSONObject answer = JSON.parseObject(answerJson);
        JSONObject header = answer.getJSONObject("header");
        String resultBody = answer.getString("body");
        if (!StandInBank.OK.equals(header.getString("errCode"))) {
            String errMsg = header.getString("errMsg");
            ErrorCode errCode = ErrorCodeUtils.create(header.getString("errCode"), errMsg);
            fail(service, logService, resultBody, errMsg, new EBBizException(errCode));
        } else {
            try {
                service.handleResultBody(resultBody);
            } catch (Exception e) {
                String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                fail(service, logService, resultBody, errMsg, e);
            }
        }
        logService.update();
        return service.getEBResult();
    }

    private static void fail(IEBService<?> service, BankLogService logService, String resultBody,
            String errMsg, Exception e) {
        logService.setBizException(e);
        try {
            service.handleEBException(resultBody, errMsg, e);
        } catch (Exception ex) {
            logService.setBizException(ex);
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
        }
    }

    /** Sends the request, its header carrying the access token, and returns the bank's answer. */
    static String send(EBRequest<?> request) {
        JSONObject json = (JSONObject) JSON.toJSON(request);
        json.getJSONObject("header").put("accessToken", AccessTokenManager.getAccessToken());
        return StandInBank.handle(json.toJSONString());
    }
}
