/*
 * Marks electronic balance reconciliation state rows with the status a bank reports for them. The
 * request is built from the same query parameter whose currency later filters the state rows.
 * handleResultBody parses the JSON body and matches each detail to a bank account by account
 * number. It then matches a state row by that account, the currency and the month, and sets that
 * row's bank status, modify time and modifier. All matched rows are saved in one batch. One result
 * object is shared by every callback, collecting error messages and the count of updated rows that
 * getEBResult returns.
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
import kd.tmc.bei.business.ebservice.request.QueryBalanceReconciliationRequestBuilder;
import kd.tmc.bei.business.opservice.param.QueryBalanceReconciliationParam;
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
import kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc.QueryBalanceReconciliationResponseBody;

public class ElecBalanceAccSyncService implements IEBService<ElecBalanceResult> {
    private static final Log logger = LogFactory.getLog(ElecBalanceAccSyncService.class);
    /**
     * Single result per service instance: rollback and handleEBException write its message, and
     * handleResultBody writes its count only when the response has details.
     */
    private final ElecBalanceResult result = new ElecBalanceResult();
    /**
     * Supplies both the request builder and the currency filter, so its currency must be set
     * whenever the response carries details.
     */
    private final QueryBalanceReconciliationParam queryParam;
    public ElecBalanceAccSyncService(QueryBalanceReconciliationParam queryParam){
        this.queryParam = queryParam;
    }

    @Override
    public boolean validate() {
        // Validation always passes, so an executor that checks it never stops before building the
        // request.
        return true;
    }

    @Override
    public void beforeRequest() {

    }

    @Override
    public void rollback(String errMsg, Exception e) {
        // Only the message is recorded; no stored data is reverted here.
        result.setErrMsg(errMsg);
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        result.setErrMsg(errMsg);
    }

    @Override
    public void handleResultBody(String resultBody) {
        // An empty body is treated as an error rather than as zero details, so the caller's
        // exception handling runs instead of a zero count.
        if (StringUtils.isEmpty(resultBody)) {
            throw new EBBizNCException(new EBBizErrorCode().RESPONSE_ISNULL());
        }
        QueryBalanceReconciliationResponseBody responseBody = JSON.parseObject(resultBody,
                new TypeReference<QueryBalanceReconciliationResponseBody>() {});
        List<BalanceReconciliationDetail> details = responseBody.getBalanceReconciliations();
        // A null or empty detail list only logs and leaves the count unset.
        if (EmptyUtil.isNoEmpty(details) && details.size()>0) {
            List<DynamicObject> updateList = new ArrayList<>(details.size());
            for (BalanceReconciliationDetail detail : details) {
                String accNo = detail.getAccNo();
                // An account number with no record here is skipped like a detail with no state row.
                DynamicObject bankAcct = getBankAcctByNo(accNo);
                if (bankAcct == null) {
                    continue;
                }
                String month = detail.getMonth();
                // The month is parsed as six digits, year then month, and the resulting Date must
                // equal the stored period exactly for a row to match.
                Date period = DateUtils.stringToDate(month, "yyyyMM");
                QFilter qFilter = new QFilter("accountbank", "=", bankAcct.getPkValue());
                qFilter.and("currency","=",queryParam.getCurrency().getPkValue());
                qFilter.and("period", "=", period);
                // If several state rows match, only the first one loaded is updated.
                DynamicObject[] states = TmcDataServiceHelper.load("bei_elecbalancestate_acc",
                        "id,bankstatus,modifytime,modifier", qFilter.toArray());
                if(EmptyUtil.isNoEmpty(states)){
                    DynamicObject state = states[0];
                    // The bank's status code is translated to the stored status value through the
                    // enum before saving.
                    state.set("bankstatus", ElecStatementStatusEnum.getValueByBankStatus(detail.getStatus()));
                    state.set("modifytime", DateUtils.getCurrentTime());
                    state.set("modifier", RequestContext.get().getCurrUserId());
                    updateList.add(state);
                }
            }
            // The batch save is skipped when nothing matched, but the count is still set below, to
            // 0.
            if (updateList.size() > 0) {
                logger.info(" elecBalanceAccQuery[updateData]:"+updateList.size());
                SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
            }
            // Counts updated rows, not received details; for example, 5 details where 1 account is
            // unknown and 1 has no state row give a count of 3.
            result.setCount(updateList.size());
        } else {
            logger.info(" detail is null [elecBalanceAccQuery] ");
        }
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        return new QueryBalanceReconciliationRequestBuilder(queryParam);
    }

    public String getEntityName(){
        return  "bei_elecbalancestate_acc";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        BankLogInfo bankLogInfo = new BankLogInfo();
        bankLogInfo.setEntityName(getEntityName());
        // The bank log is tied to the organization of the current request context.
        bankLogInfo.setOrgid(RequestContext.get().getOrgId());
        return bankLogInfo;
    }

    @Override
    public ElecBalanceResult getEBResult() {
        return result;
    }

    public Long getBankCateId() {
        // No bank category is supplied; this always returns null.
        return null;
    }

    /**
     * handleResultBody uses only the primary key of the returned account, though company and bank
     * category are loaded too.
     */
    private DynamicObject getBankAcctByNo(String acctNo){
        // 账号唯一
        QFilter filter = new QFilter("bankaccountnumber","=",acctNo);
        return TmcDataServiceHelper.loadSingleFromCache("bd_accountbanks",
                "id,company,bank,bank.bank_cate", filter.toArray());
    }
}
