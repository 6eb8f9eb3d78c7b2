/*
 * Sends a match or mismatch confirmation for an electronic balance statement bill to the bank
 * service and records the bank's feedback on that bill. The bill and the isMatch flag given to the
 * constructor go to MatchElecBalanceRequestBuilder, and handleResultBody later writes the response
 * onto the same bill object and saves it. On failure, handleEBException and rollback only store
 * the message on the shared result returned by getEBResult.
 */
package kd.tmc.bei.business.ebservice.service.detail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.bei.business.ebservice.request.MatchElecBalanceRequestBuilder;
import kd.tmc.bei.business.opservice.result.ElecBalanceResult;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.errorcode.EBBizErrorCode;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.elecbalance.BalanceReconciliationResponseBody;

public class ElecBalanceMatchService implements IEBService<ElecBalanceResult>{
    private static final Log logger = LogFactory.getLog(ElecBalanceMatchService.class);
    /**
     * Only the error message is written to this result in this class; successful feedback is
     * stored on the bill instead.
     */
    private final ElecBalanceResult result = new ElecBalanceResult();
    /**
     * Shared by the request builder and handleResultBody, so the bill that is sent is also the one
     * updated and saved.
     */
    private DynamicObject elecBalanceStateBill;
    private Boolean isMatch;

    public ElecBalanceMatchService(DynamicObject elecBalanceStateBill, Boolean isMatch) {
        this.elecBalanceStateBill = elecBalanceStateBill;
        this.isMatch = isMatch;
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void beforeRequest() {
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        result.setErrMsg(errMsg);
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        result.setErrMsg(errMsg);
    }

    @Override
    public void handleResultBody(String resultBody) {
        if (StringUtils.isEmpty(resultBody)) {
            throw new EBBizNCException(new EBBizErrorCode().RESPONSE_ISNULL());
        }
        BalanceReconciliationResponseBody body = JSON.parseObject(resultBody, new TypeReference<BalanceReconciliationResponseBody>(){});
        // Only a non-empty body updates the bill; otherwise the bill is left unchanged and the
        // case is only logged.
        if (EmptyUtil.isNoEmpty(body)){
            logger.info("elecBalanceMatch:success");
            // The bank's status and message are copied as returned; the current user and time
            // record who received the feedback.
            elecBalanceStateBill.set("feedbackstate", body.getEbStatus());
            elecBalanceStateBill.set("bankreturnmsg", body.getBankStatusMsg());
            elecBalanceStateBill.set("feedbackperson", RequestContext.get().getCurrUserId());
            elecBalanceStateBill.set("feedbacktime", DateUtils.getCurrentTime());
            // The match result records what was sent: Y for a match request, N for a mismatch;
            // isMatch is a Boolean, so a null value would throw on unboxing here.
            elecBalanceStateBill.set("matchresult", isMatch ? "Y" : "N");

            // Saving here persists the feedback fields as soon as the response is handled.
            SaveServiceHelper.save(new DynamicObject[]{elecBalanceStateBill});


        } else {
            logger.info("elecBalanceMatch:empty");
        }
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        return new MatchElecBalanceRequestBuilder(this.elecBalanceStateBill, this.isMatch);
    }

    public String getEntityName() {
        return "bei_elecbalancestate";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        BankLogInfo bankLogInfo = new BankLogInfo();
        bankLogInfo.setEntityName("bei_elecbalancestate");
        bankLogInfo.setBillNo(elecBalanceStateBill.getString("billno"));
        DynamicObject company = elecBalanceStateBill.getDynamicObject("company") ;
        Long orgId;
        // The bill's company is used as the log org unless it is missing or has id 0, in which
        // case the org of the current request context is used.
        if (company != null && company.getLong("id") != 0){
            orgId = company.getLong("id");
        }else {
            orgId =  RequestContext.get().getOrgId();
        }
        bankLogInfo.setOrgid(orgId);
        return bankLogInfo;
    }

    @Override
    public ElecBalanceResult getEBResult() {
        return result;
    }

    public String getServiceUrl() {
        return "/kapi/app/receipt/receiptQuery";
    }

    public Long getBankCateId() {
        // Returns null, so this service supplies no bank category, unlike the statement download
        // service.
        return null;
    }
}
