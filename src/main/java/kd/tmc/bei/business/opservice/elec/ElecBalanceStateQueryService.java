/*
 * Queries balance statements for one bank type, an optional organisation and a date range through
 * the bank service. It runs only when exactly one record is selected and while holding a mutex on
 * the bank type id. Before the query, getExistFinishTips finds enabled org protocols for the bank
 * type, loads statements already matched in the requested months, builds tips and stores their
 * keys on the query parameter. On success those tips become a business message. A returned error
 * or a refused lock fails the operation, and an exception is rethrown after the lock is released.
 */
package kd.tmc.bei.business.opservice.elec;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.MessageTypes;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.opservice.param.ElecBalanceQueryParam;
import kd.tmc.bei.business.opservice.result.ElecBalanceResult;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ElecBalanceStateQueryService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> lst = new ArrayList<>(4);
        lst.add("banktype");
        lst.add("org");
        lst.add("begindate");
        lst.add("enddate");
        return lst;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Any other number of selected records does nothing and leaves operationResult as it is.
        if (dataEntities.length == 1) {
            DynamicObject bankType = dataEntities[0].getDynamicObject("banktype");
            DynamicObject org = dataEntities[0].getDynamicObject("org");
            Date beginDate = dataEntities[0].getDate("begindate");
            Date endDate = dataEntities[0].getDate("enddate");
            ElecBalanceQueryParam param = new ElecBalanceQueryParam(bankType, org, beginDate, endDate);
            String error = "";
            // The lock key is the bank type id as text, so queries for the same bank type compete
            // for the same lock.
            String id = String.valueOf(bankType.getLong("id"));
            boolean lock = MutexServiceHelper.requestWithLostTime(id, "bei_elecbalancestate", "queryelecbalance");
            if (lock) {
                // Computed before the bank query, so the finished keys are already set on param
                // when queryElecBalance receives it.
                Set<String> existFinishTips = getExistFinishTips(param);
                try {
                    ElecBalanceResult result = EBServiceFacadeFactory.getBankService().queryElecBalance(param);
                    if (result != null && result.getErrMsg() != null) {
                        error = result.getErrMsg();
                    }
                } catch (Exception exception) {
                    operationResult.setMessage(ExceptionUtils.getExceptionStackTraceMessage(exception));
                    operationResult.setSuccess(false);
                    throw new KDBizException(exception.getMessage());
                } finally {
                    // Releasing in finally frees the lock on success, on a returned error and
                    // before the KDBizException propagates.
                    MutexServiceHelper.release(id, "bei_elecbalancestate", "queryelecbalance");
                }
                // The error is checked after release; a failed query drops the finished-record
                // tips, and the error text becomes the message.
                if (EmptyUtil.isNoEmpty(error)) {
                    operationResult.setSuccess(false);
                    operationResult.setMessage(error);
                } else {
                    operationResult.setSuccess(true);
                    if (CollectionUtils.isNotEmpty(existFinishTips)) {
                        String tips = String.join("\r\n", existFinishTips);
                        operationResult.setMessage(tips);
                        operationResult.setMessageType(MessageTypes.Business.getValue());
                    }
                }
            } else {
                operationResult.setSuccess(false);
                // A refused lock fails with the fixed text trylock fail, and no query is made.
                operationResult.setMessage("trylock fail");
            }
        }
    }

    /**
     * 过滤已经完成余额对账的CT-银行，输出提示
     *
     * @param queryParam 查询参数
     * @return 存在已完成余额对账的提示
     */
    private Set<String> getExistFinishTips(ElecBalanceQueryParam queryParam) {
        // Shared across all batches below, so it gathers the tips of every finished statement
        // found.
        Set<String> existFinishTipsSet = new HashSet<>(5);
        //协议类型
        QFilter qFilter = new QFilter("banktype", QCP.equals, queryParam.getBankType().get("id"));
        qFilter.and("enable", QCP.equals, "1");
        // A missing organisation, or one with id 0, adds no org filter, so the protocols of every
        // org for the bank type are checked.
        if (queryParam.getOrg() != null && queryParam.getOrg().getLong("id") != 0L) {
            qFilter.and("org", QCP.equals, queryParam.getOrg().getLong("id"));
        }
        //协议列表
        DynamicObjectCollection orgProtocolList = QueryServiceHelper.query("bei_orgprotocol", "banktype.id,org.id,number", new QFilter[]{qFilter});
        // With no enabled protocols the tips set stays empty and the finished keys on queryParam
        // are left unset.
        if (EmptyUtil.isNoEmpty(orgProtocolList)) {
            List<Date> periodList = getPeriod(queryParam.getBeginDate(), queryParam.getEndDate());
            List<QFilter> finishFilterList = new ArrayList<>(16);
            for (DynamicObject orgProtocol : orgProtocolList) {
                Long orgId = orgProtocol.getLong("org.id");
                String number = orgProtocol.getString("number");
                // Each protocol gets its own filter: company equal to the protocol's org, protocol
                // equal to its number, and period among the requested months.
                QFilter finishFilter = new QFilter("company", QCP.equals, orgId);
                finishFilter.and("protocol", QCP.equals, number);
                finishFilter.and("period", QCP.in, periodList);
                finishFilterList.add(finishFilter);
            }
            if (CollectionUtils.isNotEmpty(finishFilterList)) {
                //按每6个条件分批以or组合查询
                List<List<QFilter>> partition = Lists.partition(finishFilterList, 6);
                partition.stream().forEach(subFilter -> {
                    // Starts from the first filter of the batch and ORs each further one onto it,
                    // reassigning the returned filter each time.
                    QFilter batchFilter = subFilter.get(0);
                    for (int i = 1; i < subFilter.size(); i++) {
                        batchFilter = batchFilter.or(subFilter.get(i));
                    }
                    // The bill type and matchresult Y are ANDed with the batch's OR filter, so
                    // only matched statements for the listed protocols and months are loaded.
                    QFilter elecBalanceFilter = new QFilter("billtype", QCP.equals, "bei_elecbalancestate");
                    elecBalanceFilter.and("matchresult", QCP.equals, "Y");
                    DynamicObject[] finishObjs = BusinessDataServiceHelper.load("bei_elecbalancestate", "id,company,protocol,period,stateno,matchresult,company.name", new QFilter[]{elecBalanceFilter, batchFilter});
                    if (finishObjs.length > 0) {
                        String tips = ResManager.loadKDString("资金组织：【%1$s】对账签约协议号%2$s在%3$s年%4$s月已完成余额对账，不能再次查询。", "ElecBalanceStateQueryService_1", "tmc-bei-business", new Object[0]);
                        Set<String> existFinishKeys = new HashSet<>(finishObjs.length);
                        for (DynamicObject finishObj : finishObjs) {
                            String protocolNo = finishObj.getString("protocol");
                            String reconciliationNo = finishObj.getString("stateno");
                            Date period = finishObj.getDate("period");
                            String companyName = finishObj.getString("company.name");
                            String yyyy = DateUtils.formatString(period, "yyyy");
                            String MM = DateUtils.formatString(period, "MM");
                            String message = String.format(tips, companyName, protocolNo, yyyy, MM);
                            existFinishTipsSet.add(message);
                            // The key joins protocol number, statement number, four-digit year and
                            // two-digit month without separators; the tip shows the company name
                            // instead of the statement number.
                            String key = protocolNo + reconciliationNo + yyyy + MM;
                            existFinishKeys.add(key);
                        }
                        // The keys of earlier batches are kept, so queryParam holds the finished
                        // keys of every batch, as the tips accumulate across batches.
                        if (queryParam.getExistFinishKey() != null) {
                            existFinishKeys.addAll(queryParam.getExistFinishKey());
                        }
                        queryParam.setExistFinishKey(existFinishKeys);
                    }
                });
            }
        }
        return existFinishTipsSet;
    }

    /**
     * 根据期初、期末获取多个月的期间
     *
     * @param beginDate BeginDate
     * @param endDate   EndDate
     * @return List
     */
    private List<Date> getPeriod(Date beginDate, Date endDate) {
        // The range runs from the first day of beginDate's month to the last day of endDate's
        // month, giving one entry per month, such as three entries for months 1 to 3. The yyyyMM
        // round trip makes each entry the first day of its month, and an end month earlier than
        // the begin month gives an empty list.
        List<Date> periodList = new ArrayList<>(8);
        Calendar beginCalendar = Calendar.getInstance();
        beginDate = DateUtils.getFirstDateOfAnyMonth(beginDate, 0);
        beginCalendar.setTime(beginDate);
        Calendar endCalendar = Calendar.getInstance();
        endDate = DateUtils.getLastDateOfAnyMonth(endDate, 0);
        endCalendar.setTime(endDate);
        while (beginCalendar.before(endCalendar)) {
            Date time = beginCalendar.getTime();
            String yyyyMM = DateUtils.formatString(time, "yyyyMM");
            Date period = DateUtils.stringToDate(yyyyMM, "yyyyMM");
            periodList.add(period);
            beginCalendar.add(Calendar.MONTH, 1);
        }
        return periodList;
    }
}
