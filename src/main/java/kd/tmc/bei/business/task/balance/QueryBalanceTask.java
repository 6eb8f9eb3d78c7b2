/*
 * Downloads bank balances for the accounts and date range passed in the task parameters. It groups
 * the loaded bank accounts by currency and bank interface, then sends each group to the bank
 * service in batches. execute builds the lookup maps and the batch size once, then calls
 * getBalanceData for the current day, a history range, or both. getBalanceData creates one request
 * record per batch, calls queryBatchBalance, marks the record success or failed from the returned
 * or thrown error message, saves it, and reports progress after each group.
 */
package kd.tmc.bei.business.task.balance;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.helper.QueryRequestRecordHelper;
import kd.tmc.bei.business.opservice.param.BalanceQueryParam;
import kd.tmc.bei.business.opservice.queryinfo.BalanceQueryInfo;
import kd.tmc.bei.business.opservice.result.BalanceResult;
import kd.tmc.bei.common.enums.ExecuteWayEnum;
import kd.tmc.bei.common.enums.QueryRequestStatusEnum;
import kd.tmc.bei.common.enums.QueryTypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 余额查询批量任务
 **/
public class QueryBalanceTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(QueryBalanceTask.class);

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        logger.info("当前任务id" + this.taskId);
        //保存执行记录
        QueryRequestRecordHelper.saveQueryTaskInfo(Long.parseLong(this.taskId),
                QueryTypeEnum.BALANCE.getValue(), ExecuteWayEnum.HAND.getValue());
        // The "accountid" parameter must be present, because its toArray() feeds the cache load
        // below. The "startdate" and "enddate" parameters are parsed with the yyyy-MM-dd pattern.
        List<Long> accountIds = (List<Long>) params.get("accountid");
        final Date beginDate = DateUtils.stringToDate((String) params.get("startdate"), "yyyy-MM-dd");
        final Date endDate = DateUtils.stringToDate((String) params.get("enddate"), "yyyy-MM-dd");
        context = JSONObject.parseObject((String) params.get("RequestContext"), RequestContext.class);
        //银行账户
        final Map<Object, DynamicObject> accountBanks = BusinessDataServiceHelper.loadFromCache(accountIds.toArray(), MetadataServiceHelper.getDataEntityType("bd_accountbanks"));
        //组装银行账户id、账号、银行接口、
        final int size = accountBanks.size();
        // The first two maps are keyed by account id and hold the account object and its account
        // number. They let getBalanceData turn a batch of ids back into accounts and numbers.
        final Map<Long, DynamicObject> accountBankMap = new HashMap<>(size);
        final Map<Long, String> bankId_Number = new HashMap<>(size);
        // The keys are small maps holding "currency" and "bankinterface". Map keys compare by
        // content, so accounts whose currency objects are equal and whose interface strings match
        // share one id set.
        final Map<Map<String, Object>, Set<Long>> bankInterface_AcctIds = new HashMap<>(16);
        for (Map.Entry<Object, DynamicObject> entry : accountBanks.entrySet()) {
            DynamicObject accountBank = entry.getValue();
            Long accountBankId = accountBank.getLong("id");
            String accountBankNumber = accountBank.getString("bankaccountnumber");
            String bankinterface = accountBank.getString("bankinterface");
            accountBankMap.put(accountBankId, accountBank);
            bankId_Number.put(accountBankId, accountBankNumber);
            // Flattens the account's currency entry rows into their referenced currency base data
            // objects. An account with two currencies therefore lands in two groups.
            final DynamicObjectCollection currencys = new DynamicObjectCollection();
            for (DynamicObject currency : accountBank.getDynamicObjectCollection("currency")) {
                currencys.add(currency.getDynamicObject("fbasedataid"));
            }
            for (DynamicObject currency : currencys) {
                Map<String, Object> mapForCurrAndBankInterFace = new HashMap<>();
                mapForCurrAndBankInterFace.put("currency", currency);
                mapForCurrAndBankInterFace.put("bankinterface", bankinterface);
                // The first account seen for a currency/interface pair creates the set. Later
                // accounts are added to that existing set, and the set ignores duplicate ids.
                if (CollectionUtils.isEmpty(bankInterface_AcctIds.get(mapForCurrAndBankInterFace))) {
                    Set<Long> bankAccIds = new HashSet<>();
                    bankAccIds.add(accountBankId);
                    bankInterface_AcctIds.put(mapForCurrAndBankInterFace, bankAccIds);
                } else {
                    Set<Long> bankIdSet = bankInterface_AcctIds.get(mapForCurrAndBankInterFace);
                    bankIdSet.add(accountBankId);
                }
            }

        }
        // Batch size defaults to 1 when bei_serviceconfig has no row. Only the first row's
        // batchdownaccountsnum is read.
        int batchDownAcctCount = 1;
        final DynamicObjectCollection servConfInits = QueryServiceHelper.query("bei_serviceconfig", "id,batchdownstrategy,batchdownaccountsnum", null);
        if (servConfInits.size() > 0) {
            batchDownAcctCount = servConfInits.get(0).getInt("batchdownaccountsnum");
            // A configured zero is raised to 1 because the value is the loop step in
            // getBalanceData, and a step of 0 would never advance.
            if (0 == batchDownAcctCount) {
                batchDownAcctCount = 1;
            }
        }

        Date endBeforeDay;
        // When the end date is today or later, the end date is first queried alone as the current
        // day. History is then queried from beginDate to the day before. For example, begin =
        // today minus 3 and end = today gives one call for today and one for today minus 3 through
        // today minus 1.
        if (endDate.compareTo(DateUtils.getCurrentDate()) >= 0) {
            logger.info("is start to get curr data ");
            //查询当天
            this.getBalanceData(accountBankMap, bankInterface_AcctIds, bankId_Number, endDate, endDate, batchDownAcctCount);
            logger.info("start to get history data after get curr ");
            // 查询历史(如果传入日期同查询当天只需要查当天就行了)
            endBeforeDay = DateUtils.getLastDay(endDate, 1);
            // If begin equals end, the day before end falls before begin, so no history call is
            // made.
            if (endBeforeDay.compareTo(beginDate) >= 0) {
                this.getBalanceData(accountBankMap, bankInterface_AcctIds, bankId_Number, beginDate, endBeforeDay, batchDownAcctCount);
            }
            logger.info("end to get history data after get curr ");
        } else {
            logger.info("start to get history data");
            // 如果终止日期小于当前日期只查历史余额
            this.getBalanceData(accountBankMap, bankInterface_AcctIds, bankId_Number, beginDate, endDate, batchDownAcctCount);
            logger.info("end to get history data ");
        }
    }

    /**
     * Each call walks every currency/interface group and cuts its accounts into slices of
     * batchDownAcctCount. Each slice becomes one bank request with its own saved request record.
     */
    private void getBalanceData(Map<Long, DynamicObject> accountBankMap, Map<Map<String, Object>, Set<Long>> bankInterface_AcctIds, Map<Long, String> bankId_Number, Date beginDate, Date endDate, Integer batchDownAcctCount) {

        //按币种和银行接口分组，分批查询余额
        logger.info("bankInterfaceAccounMap is that:" + SerializationUtils.toJsonString(bankInterface_AcctIds));
        // The group count is the denominator for the progress percentage reported at the end of
        // each group.
        int size = bankInterface_AcctIds.size();
        int progress = 0;
        for (Map.Entry<Map<String, Object>, Set<Long>> group : bankInterface_AcctIds.entrySet()) {
            Set<Long> bankIds = group.getValue();
            Map<String, Object> keyMap = group.getKey();
            // Copies the set into a list so it can be sliced by index. The batch order follows the
            // set's iteration order.
            List<Long> bankAccts = new ArrayList<>(bankIds);
            List<Long> subList;
            int bankSize = bankIds.size();
            for (int i = 0; i < bankSize; i += batchDownAcctCount) {
                // The last slice is cut at the list end. For example, 5 accounts with a batch size
                // of 2 give slices [0,2), [2,4) and [4,5).
                if (i + batchDownAcctCount >= bankSize) {
                    subList = bankAccts.subList(i, bankSize);
                } else {
                    subList = bankAccts.subList(i, i + batchDownAcctCount);
                }
                DynamicObject currency = (DynamicObject) keyMap.get("currency");
                List<String> bankNumList = new ArrayList<>(10);
                List<String> swCodeList = new ArrayList<>(10);
                List<DynamicObject> accountList = new ArrayList<>(10);
                for (Long bankId : subList) {
                    bankNumList.add(bankId_Number.get(bankId));
                    DynamicObject account = accountBankMap.get(bankId);
                    accountList.add(account);
                    DynamicObject bank = account.getDynamicObject("bank");
                    // An account with no bank adds an empty swift code, so swCodeList stays
                    // index-aligned with bankNumList.
                    String swCode = "";
                    if (bank != null) {
                        swCode = bank.getString("swift_code");
                    }
                    swCodeList.add(swCode);
                }
                // The record is built before the bank call, and its requestid is carried into the
                // query info so the call and the record share one id.
                DynamicObject queryRequestRecord = QueryRequestRecordHelper.buildQueryRequestRecord(accountList, currency, beginDate, endDate, Long.parseLong(this.taskId));
                String bankInterface = keyMap.get("bankinterface").toString();
                long requestId = queryRequestRecord.getLong("requestid");
                BalanceQueryParam balanceQueryParam = new BalanceQueryParam(null, beginDate, endDate, null);
                BalanceQueryInfo balanceQueryInfo = new BalanceQueryInfo(balanceQueryParam);
                balanceQueryInfo.setBankAccts(bankNumList);
                balanceQueryInfo.setSwiftCode(swCodeList);
                // The first account of the slice stands for the whole batch. It supplies bankAcct
                // and the org id, and its openorg must be set or getLong fails.
                DynamicObject firstAccount = accountBankMap.get(subList.get(0));
                balanceQueryInfo.setBankAcct(firstAccount);
                balanceQueryInfo.setCurrency(currency);
                balanceQueryInfo.setBankVersion(bankInterface);
                balanceQueryInfo.setOrgId(firstAccount.getDynamicObject("openorg").getLong("id"));
                balanceQueryInfo.setRequestId(requestId);
                // The batch is failed when either the result's error message or the caught
                // exception's message is non-empty. Otherwise it is marked successful.
                String errorMsg = "";
                try {
                    BalanceResult balanceResult = EBServiceFacadeFactory.getBankService().queryBatchBalance(balanceQueryInfo, queryRequestRecord);
                    errorMsg = balanceResult.getErrMsg();
                } catch (Exception e) {
                    logger.error("queryBatchBalance" + requestId + "Exception:", e);
                    errorMsg = e.getMessage();
                } finally {
                    if (EmptyUtil.isNoEmpty(errorMsg)) {
                        queryRequestRecord.set("status", QueryRequestStatusEnum.FAILED.getValue());
                        // Messages over 255 characters keep their first 250 characters plus "..."
                        // in exception. The full text goes to exception_tag.
                        queryRequestRecord.set("exception", errorMsg.length() > 255 ? errorMsg.substring(0, 250) + "..." : errorMsg);
                        queryRequestRecord.set("exception_tag", errorMsg);
                    } else {
                        queryRequestRecord.set("status", QueryRequestStatusEnum.SUCCESS.getValue());
                    }
                }
                // Saved once per batch, after its status has been set.
                SaveServiceHelper.save(new DynamicObject[]{queryRequestRecord});
            }

            // Progress moves per group, not per batch, using integer division. For example, 3
            // groups report 33, 66 and 100.
            progress++;
            this.feedbackProgress(progress * 100 / size);
        }
    }
}
