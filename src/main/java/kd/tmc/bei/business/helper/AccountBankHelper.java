/*
 * Works out, for each bank account and bank function (transaction-detail query or electronic
 * receipt), whether the requested date range conflicts with the account's predicted bank-interface
 * opening date. It then runs the download with that result. The `computer` overloads produce
 * `AccountPredictDateResult` objects: `permit` is set when the predicted date is after the end
 * date, and `change` when it falls after the start date. `downTransDetailsSync` and `downReceipt`
 * act on those flags. They refuse with an error, move the start to the predicted date, or download
 * the range unchanged. The check only runs for companies whose BEI parameter `bei008` is on.
 */
package kd.tmc.bei.business.helper;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.bean.AccountPredictDateResult;
import kd.tmc.bei.business.ebservice.EBDetailQueryService;
import kd.tmc.bei.business.ebservice.EBReceiptQueryService;
import kd.tmc.bei.business.opservice.helper.ErrorInfoHelper;
import kd.tmc.bei.business.opservice.param.DetailQueryParam;
import kd.tmc.bei.business.opservice.param.ReceiptQueryParam;
import kd.tmc.bei.business.opservice.result.ElecReceiptResult;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AccountBankHelper {

    /**
     * 计算查询/电子回单预计开通日期
     * @param bankFunction      银行功能类型
     * @param compId            组织Id
     * @param accountId         银行账户Id
     * @param startDate         开始日期
     * @param endDate           结束日期
     * @return                 计算预计获取日期结果结构
     */
    public static AccountPredictDateResult computer(String bankFunction, long compId, long accountId, Date startDate, Date endDate) {
        // The result starts with no predicted date and both flags unset, and it is returned that
        // way when the company parameter is off or no row matches. In those two cases no account
        // bank is stored on it either.
        AccountPredictDateResult result = new AccountPredictDateResult(bankFunction, compId, accountId, startDate, endDate);
        if (!isOpenBeiPredictDate(compId)) {
            return result;
        }
        String props = "id,name,bankaccountnumber,issetbankinterface,entry,entry.e_predictopendate";
        // Only accounts with the bank interface flag "1" and an enabled entry for the requested
        // function yield a row. Every other account gets no date restriction.
        QFilter filter = new QFilter("id", QCP.equals, accountId)
                .and("issetbankinterface", QCP.equals, "1")
                .and("entry.e_enable", QCP.equals, "1")
                .and("entry.e_bankfunction", QCP.equals, bankFunction);
        DynamicObjectCollection accountRows = QueryServiceHelper.query("am_accountbank"
                , props, filter.toArray());
        if (EmptyUtil.isEmpty(accountRows)) {
            return result;
        }
        // Only the first returned row is used, even if several entries match.
        Date predictDate = accountRows.get(0).getDate("entry.e_predictopendate");
        if (null != predictDate) {
            predictDate = DateUtils.getDataFormat(predictDate, true);
            result.setPredictDate(predictDate);
            // `Date.after` is strict. For a start of the 1st and an end of the 31st: a predicted
            // date of the 5th of next month sets `permit`; the 10th sets `change`; the 1st, or any
            // date before it, sets neither. A predicted date equal to the end date sets `change`,
            // not `permit`.
            if (predictDate.after(endDate)) {
                //预计日期大于结束日期，禁止开通
                result.setPermit(true);
            } else if (predictDate.after(startDate)) {
                //预计日期大于开始日期，修改开始日期
                result.setChange(true);
            }
        }
        // The stored object is the query row, holding only the fields in `props`.
        result.setAccountBank(accountRows.get(0));
        return result;
    }

    public static AccountPredictDateResult computer(String bankFunction, DynamicObject accountBank, Date startDate, Date endDate) {
        // The account must have a `company` loaded. Storing the caller's object afterwards
        // replaces the query row, or fills the empty slot, so the result always carries the full
        // entity the caller passed in.
        AccountPredictDateResult result = computer(bankFunction, accountBank.getDynamicObject("company").getLong("id"),
                accountBank.getLong("id"), startDate, endDate);
        result.setAccountBank(accountBank);
        return result;
    }

    public static List<AccountPredictDateResult> computerByIds(String bankFunction, List<Long> accountBankIds, Date startDate, Date endDate) {
        String props = "id,name,company,bankaccountnumber";
        // Only `id`, `name`, `company` and `bankaccountnumber` are loaded, and these are the
        // fields the batch method and callers read. Ids not found produce no result, and the
        // output order follows the map's values rather than the input list.
        Map<Object, DynamicObject> objectMap = TmcDataServiceHelper.loadFromCache("am_accountbank",
                props, new QFilter("id", QCP.in, accountBankIds).toArray());

        return computer(bankFunction, objectMap.values(), startDate, endDate);
    }

    public static AccountPredictDateResult computerById(String bankFunction, Long accountBankId, Date startDate, Date endDate) {
        // The id must resolve to an account with a company; otherwise the list is empty and
        // `get(0)` throws.
        return computerByIds(bankFunction, Collections.singletonList(accountBankId), startDate, endDate).get(0);
    }

    public static List<AccountPredictDateResult> computer(String bankFunction, Collection<DynamicObject> accountBanks, Date startDate, Date endDate) {
        // Accounts without a company get no result at all, so later steps neither download for
        // them nor report on them.
        List<AccountPredictDateResult> results = accountBanks.stream().filter(t -> EmptyUtil.isNoEmpty(t.getDynamicObject("company")))
                .map(t -> new AccountPredictDateResult(bankFunction, startDate, endDate, t)).collect(Collectors.toList());
        // The parameter is read once per distinct company, not once per account.
        Set<Long> openCompanyIds = accountBanks.stream()
                .filter(t -> EmptyUtil.isNoEmpty(t.getDynamicObject("company")))
                .map(t -> t.getDynamicObject("company").getLong("id"))
                .distinct().filter(AccountBankHelper::isOpenBeiPredictDate)
                .collect(Collectors.toSet());
        // When no company has the parameter on, every result keeps both flags false and is treated
        // as a normal download.
        if (CollectionUtils.isEmpty(openCompanyIds)) return results;

        List<DynamicObject> filterBanks = accountBanks.stream().filter(t -> EmptyUtil.isNoEmpty(t.getDynamicObject("company")))
                .filter(t -> openCompanyIds.contains(t.getDynamicObject("company").getLong("id"))).collect(Collectors.toList());

        Set<Long> accountIds = filterBanks.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
        // `Collectors.toMap` throws on a repeated key, so the same account must not appear twice
        // in `accountBanks`.
        Map<Long, AccountPredictDateResult> resultMap = results.stream().filter(t -> accountIds.contains(t.getAccountId())).
                collect(Collectors.toMap(AccountPredictDateResult::getAccountId, Function.identity()));

        String props = "id,issetbankinterface,entry,entry.e_predictopendate";
        // A single query covers all eligible accounts, using the same conditions as the
        // single-account overload.
        QFilter filter = new QFilter("id", QCP.in, accountIds)
                .and("issetbankinterface", QCP.equals, "1")
                .and("entry.e_enable", QCP.equals, "1")
                .and("entry.e_bankfunction", QCP.equals, bankFunction);
        DynamicObjectCollection accountRows = QueryServiceHelper.query("am_accountbank"
                , props, filter.toArray());
        if (EmptyUtil.isEmpty(accountRows)) {
            return results;
        }
        // Each row applies the same date rule as the single-account method. Rows without a
        // predicted date are skipped, so their results stay unflagged.
        for (DynamicObject accountObj : accountRows) {
            Date predictDate = accountObj.getDate("entry.e_predictopendate");
            if (null == predictDate) {
                continue;
            }
            // The lookup always finds a result, because the query was restricted to `accountIds`,
            // which are exactly the keys of `resultMap`.
            AccountPredictDateResult result = resultMap.get(accountObj.getLong("id"));
            predictDate = DateUtils.getDataFormat(predictDate, true);
            result.setPredictDate(predictDate);
            if (predictDate.after(endDate)) {
                //预计日期大于结束日期，禁止开通
                result.setPermit(true);
            } else if (predictDate.after(startDate)) {
                //预计日期大于开始日期，修改开始日期
                result.setChange(true);
            }
        }
        return results;
    }

    public static boolean isOpenBeiPredictDate(long compId) {
        return TmcParameterHelper.getAppBoolParameter(TmcAppEnum.BEI.getId(), compId, "bei008");
    }

    /**
     * 下载交易明细（同步返回）
     * @param accountBanks  银行账户实体
     * @param startDate 开始日期
     * @param endDate   结束日期
     * @param isSchedule 是否定时任务
     * @return 错误日志实体
     */
    public static List<OperateErrorInfo> downTransDetailsSync(List<DynamicObject> accountBanks, Date startDate, Date endDate, boolean isSchedule) {
        List<AccountPredictDateResult> results = computer(BankFuncEnum.QUERY.getValue(), accountBanks, startDate, endDate);
        // Accounts flagged `change` are downloaded one at a time, because each has its own start
        // date (its predicted date).
        List<OperateErrorInfo> errorInfoList = results.stream().filter(AccountPredictDateResult::isChange).map(t ->
                doDownTransDetails(Collections.singletonList(t.getAccountBank()), t.getPredictDate(), endDate, isSchedule))
                .flatMap(Collection::stream).collect(Collectors.toList());
        // Accounts with neither flag share one batched download over the original range.
        List<DynamicObject> normalList = results.stream().filter(t -> !t.isPermit() && !t.isChange()).map(AccountPredictDateResult::getAccountBank).collect(Collectors.toList());
        if (!normalList.isEmpty()) {
            List<OperateErrorInfo> errorInfos = doDownTransDetails(normalList, startDate, endDate, isSchedule);
            if (!CollectionUtils.isEmpty(errorInfos)) {
                errorInfoList.addAll(errorInfos);
            }
        }
        // Accounts flagged `permit` are not downloaded. Each gets an error naming the account
        // number and its predicted date as yyyy-MM-dd.
        List<AccountPredictDateResult> permitList = results.stream().filter(AccountPredictDateResult::isPermit).collect(Collectors.toList());
        if (!permitList.isEmpty()) {
            List<OperateErrorInfo> errors = permitList.stream().map(t -> {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(String.format(ResManager.loadKDString("当前%1$s银行账户设置的查询预计开通日期(%2$s)大于结束日期，不允许联机查询交易明细。",
                        "AccountBankHelper_0", "tmc-bei-business", new Object[0]), t.getAccountBank().getString("bankaccountnumber"),
                        DateUtils.formatString(t.getPredictDate(), "yyyy-MM-dd")));
                operateErrorInfo.setPkValue(t.getAccountBank().getPkValue());
                return operateErrorInfo;
            }).collect(Collectors.toList());
            errorInfoList.addAll(errors);
        }
        return errorInfoList;
    }

    private static List<OperateErrorInfo> doDownTransDetails(List<DynamicObject> accountBanks, Date startDate, Date endDate, boolean isSchedule) {
        // The primary key is cast to `Long`, so `getPkValue` must hold a `Long` for every account.
        List<Long> idList = accountBanks.stream().map(d -> (Long) d.getPkValue()).collect(Collectors.toList());
        DetailQueryParam detailQueryParam = new DetailQueryParam(null, startDate, endDate, idList, false);
        detailQueryParam.setSchedule(isSchedule);

        List<TransDetailResult> results = new EBDetailQueryService(detailQueryParam)
                .downTransDetails();
        return ErrorInfoHelper.convertErrorInfos(results);
    }

    /**
     * 下载电子回单（同步返回）
     * @param accountBank 银行账户实体
     * @param currency 查询主币别
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @return 错误日志实体
     */
    public static OperateErrorInfo downReceipt(DynamicObject accountBank, DynamicObject currency, Date startDate, Date endDate) {
        // Uses the receipt function, so the predicted date comes from the account's receipt entry,
        // not the query entry.
        AccountPredictDateResult result = computer(BankFuncEnum.RECEIPT.getValue(), accountBank, startDate, endDate);
        if (result.isPermit()) {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setLevel(ErrorLevel.Error);
            operateErrorInfo.setMessage(String.format(ResManager.loadKDString("当前%1$s银行账户设置的查询预计开通日期(%2$s)大于结束日期，不允许联机查询电子回单。",
                    "AccountBankHelper_1", "tmc-bei-business", new Object[0]), accountBank.getString("bankaccountnumber")
                    , DateUtils.formatString(result.getPredictDate(), "yyyy-MM-dd")));
            operateErrorInfo.setPkValue(accountBank.getPkValue());
            return operateErrorInfo;
        } else if (result.isChange()){
            // The download starts at the predicted date instead of the requested start.
            return doDownReceipt(accountBank, currency, result.getPredictDate(), endDate);
        } else {
            return doDownReceipt(accountBank, currency, startDate, endDate);
        }
    }

    private static OperateErrorInfo doDownReceipt(DynamicObject accountBank, DynamicObject currency, Date startDate, Date endDate) {
        ReceiptQueryParam receiptQueryParam = new ReceiptQueryParam(accountBank, currency, startDate, endDate);
        ElecReceiptResult elecReceiptResult = new EBReceiptQueryService(receiptQueryParam).downReceipt();
        // A null result or a blank error message both mean success and yield null. Callers must
        // treat null as "no error".
        if (elecReceiptResult != null && EmptyUtil.isNotBlank(elecReceiptResult.getErrMsg())) {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setLevel(ErrorLevel.Error);
            operateErrorInfo.setMessage(elecReceiptResult.getErrMsg());
            operateErrorInfo.setPkValue(accountBank.getLong("id"));
            return operateErrorInfo;
        }
        return null;
    }
}
