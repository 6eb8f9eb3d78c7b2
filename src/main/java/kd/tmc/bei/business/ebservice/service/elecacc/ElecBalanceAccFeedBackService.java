/*
 * Sends a reconciliation status update built from UpdateBalanceReconciliationParam, then sets the
 * matching bei_elecbalancestate_acc records to the OC status based on the bank's reply.
 * getRequestBuilder produces the request, and handleResultBody parses the JSON reply. Each
 * detail's record is looked up by bank account, the parameter's currency and the month period. One
 * ElecBalanceResult holds the count of updated records or an error message from the failure hooks.
 * Details without a stored record are dropped, and no record is created.
 */
package kd.tmc.bei.business.ebservice.service.elecacc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.bei.business.ebservice.request.UpdateBalanceReconciliationRequestBuilder;
import kd.tmc.bei.business.opservice.param.UpdateBalanceReconciliationParam;
import kd.tmc.bei.business.opservice.result.ElecBalanceResult;
import kd.tmc.bei.common.enums.ElecStatementStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.errorcode.EBBizErrorCode;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc.UpdateBalanceReconciliationStatusDetail;
import kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc.UpdateBalanceReconciliationStatusResponseBody;

public class ElecBalanceAccFeedBackService implements IEBService<ElecBalanceResult> {

    private static final Log logger = LogFactory.getLog(ElecBalanceAccFeedBackService.class);

    /**
     * Returned by getEBResult; handleResultBody stores the updated-record count here, and rollback
     * and handleEBException store the error message.
     */
    private final ElecBalanceResult result = new ElecBalanceResult();
    private final UpdateBalanceReconciliationParam feedBankParam;

    public ElecBalanceAccFeedBackService(UpdateBalanceReconciliationParam feedBankParam) {
        this.feedBankParam = feedBankParam;
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void beforeRequest() {
        // do nothing
    }

    @Override
    public void rollback(String errMsg, Exception ex) {
        // Only the message is kept in the result; the exception is neither logged nor rethrown
        // here.
        result.setErrMsg(errMsg);
    }

    @Override
    public void handleEBException(String logNo, String errMsg, Exception ex) {
        result.setErrMsg(errMsg);
    }

    @Override
    public void handleResultBody(String resultBody) {
        // An empty reply body is an error and is thrown, instead of counting as zero updates.
        if (StringUtils.isEmpty(resultBody)) {
            throw new EBBizNCException(new EBBizErrorCode().RESPONSE_ISNULL());
        }
        UpdateBalanceReconciliationStatusResponseBody updateBalanceReconciliationStatusResponseBody = JSON.parseObject(resultBody, new TypeReference<UpdateBalanceReconciliationStatusResponseBody>() {
        });
        List<UpdateBalanceReconciliationStatusDetail> details = updateBalanceReconciliationStatusResponseBody.getDetails();
        // With no details, nothing is written and the result count stays unset; only a log line is
        // produced.
        if (EmptyUtil.isNoEmpty(details) && details.size() > 0) {
            List<DynamicObject> updateList = new ArrayList<>(details.size());
            for (UpdateBalanceReconciliationStatusDetail updateBalanceReconciliationStatusDetail : details) {
                String accNo = updateBalanceReconciliationStatusDetail.getAccNo();
                DynamicObject bankAcct = getBankAcctByNo(accNo);
                // 期间
                String month = updateBalanceReconciliationStatusDetail.getMonth();
                // The month text is parsed with pattern yyyyMM, and the Date is matched by
                // equality against the stored period.
                Date period = DateUtils.stringToDate(month, "yyyyMM");
                // 根据银行户，期间，币别查询是否已存在对账
                QFilter qFilter = new QFilter("accountbank", "=", bankAcct.getPkValue());
                // The currency comes from the request parameter, not from the detail, so all
                // details in a reply are matched under one currency.
                qFilter.and("currency", "=", feedBankParam.getCurrency().getPkValue());
                qFilter.and("period", "=", period);
                // Only id and the fields set below are loaded, matching what the partial update
                // writes back.
                DynamicObject[] states = TmcDataServiceHelper.load(getEntityName(), "id,matchresult,bankstatus,modifytime,modifier", qFilter.toArray());
                if (EmptyUtil.isNoEmpty(states)) {
                    // When several records share account, currency and period, only the first one
                    // returned is changed.
                    DynamicObject state = states[0];
                    state.set("matchresult", "Y");
                    // Whatever the detail reports, bankstatus is set to the fixed OC value; the
                    // detail's own status is not read here.
                    state.set("bankstatus", ElecStatementStatusEnum.OC.getValue());
                    state.set("modifytime", DateUtils.getCurrentTime());
                    // The modifier is the user of the current request context.
                    state.set("modifier", RequestContext.get().getCurrUserId());
                    updateList.add(state);
                }
            }
            if (updateList.size() > 0) {
                // The log tag reads elecBalanceAccQuery, so this service's log lines carry the
                // same tag as the query service.
                logger.info(" elecBalanceAccQuery[updateData]:" + updateList.size());
                // Matched records are written in one batch after the loop, so an exception during
                // the loop leaves none of them saved.
                SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
            }
            // The count is the number of records updated; for example, four details with three
            // stored matches give 3.
            result.setCount(updateList.size());
        } else {
            logger.info(" detail is null [" + "elecBalanceAccQuery" + "] ");
        }
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        // The outgoing request is built from the same parameter whose currency drives the record
        // lookup.
        return new UpdateBalanceReconciliationRequestBuilder(feedBankParam);
    }

    public String getEntityName() {
        return "bei_elecbalancestate_acc";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        BankLogInfo bankLogInfo = new BankLogInfo();
        bankLogInfo.setEntityName(getEntityName());
        // The bank log is tagged with the state entity and the organization of the current
        // request.
        bankLogInfo.setOrgid(RequestContext.get().getOrgId());
        return bankLogInfo;
    }

    @Override
    public ElecBalanceResult getEBResult() {
        return result;
    }

    public Long getBankCateId() {
        return null;
    }

    /**
     * Looks up the bank account with this account number through the cache helper, loading id,
     * company, bank and the bank's category.
     */
    private DynamicObject getBankAcctByNo(String acctNo) {
        QFilter filter = new QFilter("bankaccountnumber", "=", acctNo);
        return TmcDataServiceHelper.loadSingleFromCache("bd_accountbanks", "id,company,bank,bank.bank_cate",
                filter.toArray());
    }
}
