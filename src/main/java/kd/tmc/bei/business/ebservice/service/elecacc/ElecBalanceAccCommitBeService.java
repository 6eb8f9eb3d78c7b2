/*
 * Sends a balance-reconciliation request built from the BalanceReconciliationParam and writes the
 * bank's per-account answers back onto existing bei_elecbalancestate_acc records.
 * getRequestBuilder supplies the outgoing request, and handleResultBody parses the JSON reply. The
 * single ElecBalanceResult collects either the updated-record count or an error message, and
 * getEBResult hands it back. Each reply detail is matched to a record by bank account, the
 * parameter's currency and the month period. Details with no matching record are dropped, and no
 * records are created here.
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
import kd.tmc.bei.business.ebservice.request.BalanceReconciliationRequestBuilder;
import kd.tmc.bei.business.opservice.param.BalanceReconciliationParam;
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
import kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc.BalanceReconciliationDetail;
import kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc.BalanceReconciliationResponseBody;

public class ElecBalanceAccCommitBeService implements IEBService<ElecBalanceResult> {

    private static final Log logger = LogFactory.getLog(ElecBalanceAccCommitBeService.class);

    /**
     * One result object per service instance: handleResultBody writes the count into it, the two
     * error hooks write the message, and getEBResult returns this same object.
     */
    private final ElecBalanceResult result = new ElecBalanceResult();
    private final BalanceReconciliationParam commitBeParam;

    public ElecBalanceAccCommitBeService(BalanceReconciliationParam commitBeParam) {
        this.commitBeParam = commitBeParam;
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
        // An empty reply body is treated as an error and thrown, rather than being counted as zero
        // updates.
        if (StringUtils.isEmpty(resultBody)) {
            throw new EBBizNCException(new EBBizErrorCode().RESPONSE_ISNULL());
        }
        BalanceReconciliationResponseBody balanceReconciliationResponseBody = JSON.parseObject(resultBody, new TypeReference<BalanceReconciliationResponseBody>() {
        });
        List<BalanceReconciliationDetail> details = balanceReconciliationResponseBody.getBalanceReconciliations();
        // When the reply carries no details, nothing is written and the result count is not set;
        // only a log line records it.
        if (EmptyUtil.isNoEmpty(details) && details.size() > 0) {
            List<DynamicObject> updateList = new ArrayList<>(details.size());
            for (BalanceReconciliationDetail balanceReconciliationDetail : details) {
                String accNo = balanceReconciliationDetail.getAccNo();
                DynamicObject bankAcct = getBankAcctByNo(accNo);
                // 期间
                String month = balanceReconciliationDetail.getMonth();
                // The month text is read with pattern yyyyMM, and the resulting Date is compared
                // with equality against the stored period field.
                Date period = DateUtils.stringToDate(month, "yyyyMM");
                // 根据银行户，期间，币别查询是否已存在对账
                QFilter qFilter = new QFilter("accountbank", "=", bankAcct.getPkValue());
                // The currency comes from the request parameter, not from the reply detail, so
                // every detail in one reply is matched under the same currency.
                qFilter.and("currency", "=", commitBeParam.getCurrency().getPkValue());
                qFilter.and("period", "=", period);
                // Only id and the fields changed below are loaded, which is what the partial
                // update at the end writes back.
                DynamicObject[] states = TmcDataServiceHelper.load(getEntityName(), "id,matchresult,bankstatus,modifytime,modifier,bankreturnmsg", qFilter.toArray());
                if (EmptyUtil.isNoEmpty(states)) {
                    // If several records match the same account, currency and period, only the
                    // first one returned is changed.
                    DynamicObject state = states[0];
                    state.set("matchresult", "Y");
                    // The bank's status code is mapped through ElecStatementStatusEnum; when the
                    // mapping gives an empty value, the OS value is stored instead.
                    String status = ElecStatementStatusEnum.getValueByBankStatus(balanceReconciliationDetail.getStatus());
                    String bankStatus = StringUtils.isNotEmpty(status) ? status : ElecStatementStatusEnum.OS.getValue();
                    state.set("bankstatus", bankStatus);
                    state.set("modifytime", DateUtils.getCurrentTime());
                    state.set("modifier", RequestContext.get().getCurrUserId());
                    // The bank's own status text is kept alongside the mapped status.
                    state.set("bankreturnmsg", balanceReconciliationDetail.getBankStatusMsg());
                    updateList.add(state);
                }
            }
            if (updateList.size() > 0) {
                logger.info(" elecBalanceAccQuery[updateData]:" + updateList.size());
                // All matched records are written in one update call after the loop, so an
                // exception inside the loop leaves every record unsaved.
                SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
            }
            // The count is the number of records updated, not the number of reply details; for
            // example, five details of which two match stored records give 2.
            result.setCount(updateList.size());
        } else {
            logger.info(" detail is null [" + "elecBalanceAccQuery" + "] ");
        }
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        return new BalanceReconciliationRequestBuilder(commitBeParam);
    }

    /**
     * The same entity name is used both for loading the state records and for tagging the bank
     * log.
     */
    public String getEntityName() {
        return "bei_elecbalancestate_acc";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        BankLogInfo bankLogInfo = new BankLogInfo();
        bankLogInfo.setEntityName(getEntityName());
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
     * Looks up the bank account whose number equals the reply's account number through the cache
     * helper, loading id, company, bank and the bank's category.
     */
    private DynamicObject getBankAcctByNo(String acctNo) {
        QFilter filter = new QFilter("bankaccountnumber", "=", acctNo);
        return TmcDataServiceHelper.loadSingleFromCache("bd_accountbanks", "id,company,bank,bank.bank_cate",
                filter.toArray());
    }
}
