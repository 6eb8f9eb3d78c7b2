/*
 * Reads the account list and month range from the first selected record and groups its accounts by
 * bank category number and currency number. It warns about months that are already reconciled and
 * then starts the helper's queryRecordMapPart on a background thread, but only when exactly one
 * record is selected. A first pass collects bank ids so that bd_finorginfo is loaded once through
 * the cache. A second pass fills recordMap with account numbers per group, bankAccountNumberIdMap
 * with account ids per group and currencyMap with the first currency object seen for each number.
 * execFinishStateTips must run before the thread starts, because its finished keys are handed to
 * the query.
 */
package kd.tmc.bei.business.opservice.elec;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.MessageTypes;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.tmc.bei.business.helper.ElecBalanceStateAccServiceHelper;
import kd.tmc.bei.common.enums.ElecStatementStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ElecBalanceStateAccQueryService extends AbstractTmcBizOppService {
     @Override
     public List<String> getSelector() {
         List<String> selector=super.getSelector();
         selector.add("accountbank");
         selector.add("startmonth");
         selector.add("endmonth");
         return selector;
     }
     public void process(DynamicObject[] dataEntities) throws KDException {
         Map<String, List<String>> recordMap = new HashMap<>(16);
         Map<String, List<Long>> bankAccountNumberIdMap = new HashMap<>(16);
         Map<String, DynamicObject> currencyMap = new HashMap<>(16);
         // Only dataEntities[0] is read; any extra selected records add nothing and only stop the
         // background query from starting.
         DynamicObjectCollection accountBanks = dataEntities[0].getDynamicObjectCollection("accountbank");
         Date startMonth = dataEntities[0].getDate("startmonth");
         Date endMonth = dataEntities[0].getDate("endmonth");
         // A Set keeps each bank id once, so the cache filter below lists every bank a single time
         // even when several accounts share it.
         Set<Object> bankIds = new HashSet<>(16);
         accountBanks.forEach(s -> {
             DynamicObject account = s.getDynamicObject("fbasedataid");
             Object bankId = account.getDynamicObject("bank").getPkValue();
             bankIds.add(bankId);
         });
         QFilter qFilter = new QFilter("id", QCP.in, bankIds);
         // Maps bank id to its bd_finorginfo row with bank_cate, so the second pass looks each
         // account's bank up here instead of querying once per account.
         Map<Object, DynamicObject> finOrgInfo = TmcDataServiceHelper.loadFromCache("bd_finorginfo", "id,bank_cate", qFilter.toArray());
         accountBanks.forEach(s -> {
             DynamicObject account = s.getDynamicObject("fbasedataid");
             Object bankId = account.getDynamicObject("bank").getPkValue();
             DynamicObject bank = finOrgInfo.get(bankId);
             // The group key uses the number of the bank category, not the bank itself, so
             // accounts at different banks of one category are queried together.
             String bankCateNumber = bank.getDynamicObject("bank_cate").getString("number");
             Long accountId = (Long) account.getPkValue();
             String accountNumber = account.getString("bankaccountnumber");
             DynamicObjectCollection currencys = account.getDynamicObjectCollection("currency");
             // An account with several currencies joins one group per currency; an account in CNY
             // and USD under category C1 goes into both C1;CNY and C1;USD.
             for (DynamicObject currency : currencys) {
                 currency = currency.getDynamicObject("fbasedataid");
                 String currencyNum = currency.getString("number");
                 if (!currencyMap.containsKey(currencyNum)) {
                     currencyMap.put(currencyNum, currency);
                 }
                 // Category number, then a semicolon, then currency number, for example C1;CNY;
                 // execFinishStateTips splits on the semicolon to get the currency back.
                 String recordKey = bankCateNumber + ";" + currencyNum;
                 //分类币别相同的银行账号分组
                 List<String> accountNumbers = recordMap.getOrDefault(recordKey, new ArrayList<>(10));
                 accountNumbers.add(accountNumber);
                 // The put stores the new list the first time a key appears; on later calls
                 // getOrDefault returns that same list, so the put rewrites an identical entry.
                 recordMap.put(recordKey, accountNumbers);
                 //分类币别相同的银行账号id分组（查询已完成过滤需要）
                 List<Long> accountIds = bankAccountNumberIdMap.getOrDefault(recordKey, new ArrayList<>(10));
                 accountIds.add(accountId);
                 bankAccountNumberIdMap.put(recordKey, accountIds);
             }
         });
         // Writes the finished-month tips into operationResult and returns the finished keys, or
         // null when no group has a finished record.
         Set<String> finishKeySet = execFinishStateTips(bankAccountNumberIdMap, currencyMap, operationResult, startMonth, endMonth);
         // With more than one selected record no query is started; only the tips above are
         // produced.
         if (dataEntities.length == 1) {
             // The query runs asynchronously with the request context carried over, so process
             // returns before any results exist; the captured maps are not modified after this
             // point.
             ThreadPools.executeOnceIncludeRequestContext("ElecBalanceStateAccQuerySeexice",
                     () -> ElecBalanceStateAccServiceHelper.queryRecordMapPart(
                             recordMap, currencyMap, operationResult, "op_balancestate_acc_", startMonth, endMonth, finishKeySet)
             );
         }
     }

     /**
      * 筛选已完成对账的记录，输出提示
      * @param bankAccountNumberIdMap 银行账号主键映射
      * @param currencyMap 币别映射
      * @param operationResult 操作结果
      * @param startMonth 期初
      * @param endMonth 期末
      * @return 已完成期间key
      */
     private Set<String> execFinishStateTips(Map<String, List<Long>> bankAccountNumberIdMap, Map<String, DynamicObject> currencyMap, OperationResult operationResult, Date startMonth, Date endMonth) {
         // Stays null until some group has a finished record, so callers get null rather than an
         // empty set when nothing is finished.
         Set<String> finishKeySet = null;
         // The month list is computed once and reused in every group's period filter.
         List<Date> periodList = getPeriod(startMonth, endMonth);
         for (Map.Entry<String, List<Long>> record : bankAccountNumberIdMap.entrySet()) {
             String bankCurrency = record.getKey();
             String[] split = bankCurrency.split(";");
             // The key was built as category;currency, so split[1] is the currency number, and
             // currencyMap then supplies its id.
             String currNumber = split[1];
             //币别
             Long currencyId = (Long) currencyMap.get(currNumber).getPkValue();
             //银行账号
             List<Long> accountIds = record.getValue();
             //过滤已完成对账记录
             QFilter finishFilter = new QFilter("accountbank", QCP.in, accountIds);
             finishFilter.and("currency", QCP.equals, currencyId);
             finishFilter.and("period", QCP.in, periodList);
             // A record counts as finished when matchresult is Y or bankstatus equals the OC
             // status value; in the array passed to load, this OR filter is combined with the bill
             // type filter and the account, currency and period filter.
             QFilter elecAccFinishFilter = new QFilter("matchresult", QCP.equals, "Y");
             elecAccFinishFilter.or("bankstatus", QCP.equals, ElecStatementStatusEnum.OC.getValue());
             QFilter elecAccFilter = new QFilter("billtype", QCP.equals, "bei_elecbalancestate_acc");
             DynamicObject[] finishObjs = BusinessDataServiceHelper.load("bei_elecbalancestate_acc", "id,accountbank,currency,period,billtype,matchresult,bankstatus", new QFilter[]{elecAccFilter, elecAccFinishFilter, finishFilter});
             if (finishObjs.length > 0) {
                 if (finishKeySet == null) {
                     // Sized from the first group that has finished records, but the same set
                     // keeps growing as later groups add their keys.
                     finishKeySet = new HashSet<>(finishObjs.length * 2);
                 }
                 // A Set drops duplicate messages, such as one account, currency and month
                 // returned by more than one record.
                 Set<String> finishTipsSet = new HashSet<>(finishObjs.length);
                 String tips = ResManager.loadKDString("银行账号：%1$s币别：%2$s在%3$s年%4$s月已完成余额对账，不能再次查询。", "ElecBalanceStateAccSyncService_0", "tmc-bei-business", new Object[0]);
                 for (DynamicObject finishObj : finishObjs) {
                     DynamicObject accountObj = finishObj.getDynamicObject("accountbank");
                     String bankAccountNumber = accountObj.getString("bankaccountnumber");
                     DynamicObject currencyObj = finishObj.getDynamicObject("currency");
                     String currencyNum = currencyObj.getString("number");
                     String currencyName = currencyObj.getString("name");
                     Date period = finishObj.getDate("period");
                     String yyyy = DateUtils.formatString(period, "yyyy");
                     String MM = DateUtils.formatString(period, "MM");
                     String message = String.format(tips, bankAccountNumber, currencyName, yyyy, MM);
                     finishTipsSet.add(message);
                     // Joins account number, currency number, four-digit year and two-digit month
                     // with no separator; this is the form handed on as finishKeySet.
                     String finishKey = bankAccountNumber + currencyNum + yyyy + MM;
                     finishKeySet.add(finishKey);
                 }
                 if (CollectionUtils.isNotEmpty(finishTipsSet)) {
                     // The messages are joined with CRLF in HashSet iteration order, so their
                     // order is not fixed.
                     String tipMsg = String.join("\r\n", finishTipsSet);
                     // Each bank category and currency group with finished records adds its tips
                     // to those of the groups before it.
                     if (EmptyUtil.isNotBlank(operationResult.getMessage())) {
                         tipMsg = operationResult.getMessage() + "\r\n" + tipMsg;
                     }
                     operationResult.setMessage(tipMsg);
                     operationResult.setMessageType(MessageTypes.Business.getValue());
                 }
             }
         }
         return finishKeySet;
     }

     /**
      * 根据期初、期末获取多个月的期间
      * @param startMonth 期初
      * @param endMonth 期末
      * @return 期间列表
      */
     private static List<Date> getPeriod(Date startMonth, Date endMonth) {
         // The range runs from the first day of startMonth's month to the last day of endMonth's
         // month. A start in month 1 and an end in month 3 of the same year give three entries,
         // and an end month earlier than the start month gives an empty list.
         List<Date> periodList = new ArrayList<>(8);
         Calendar beginCalendar = Calendar.getInstance();
         startMonth = DateUtils.getFirstDateOfAnyMonth(startMonth, 0);
         beginCalendar.setTime(startMonth);
         Calendar endCalendar = Calendar.getInstance();
         endMonth = DateUtils.getLastDateOfAnyMonth(endMonth, 0);
         endCalendar.setTime(endMonth);
         while (beginCalendar.before(endCalendar)){
             Date time = beginCalendar.getTime();
             String yyyyMM = DateUtils.formatString(time, "yyyyMM");
             // Formatting to yyyyMM and parsing back drops the day and time, so each entry is the
             // first day of its month.
             Date period = DateUtils.stringToDate(yyyyMM, "yyyyMM");
             periodList.add(period);
             beginCalendar.add(Calendar.MONTH, 1);
         }
         return periodList;
     }
}
