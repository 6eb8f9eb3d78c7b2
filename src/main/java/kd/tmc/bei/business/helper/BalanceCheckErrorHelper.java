/*
 * Detects days on which a bank account's stored data looks incomplete, and keeps one missing-data
 * record per account, currency, day and check type. checkAccounts walks every currency row of each
 * matching account and runs either the balance check here or the receipt check in
 * ElecMatchCheckHelper. It then creates, updates or deletes the record to match the result.
 * processDataEntityByType re-runs the same check on existing records, while repairMissingRecord
 * first re-fetches data from the bank according to the stored repair type and then re-checks. Both
 * finish in saveResult, which deletes records that now pass and saves the rest with their
 * refreshed type and message.
 */
package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.ebservice.EBBalanceQueryService;
import kd.tmc.bei.business.opservice.elec.ElecMatchDetailService;
import kd.tmc.bei.business.opservice.helper.ErrorInfoHelper;
import kd.tmc.bei.business.opservice.param.BalanceQueryParam;
import kd.tmc.fbp.common.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 漏单检测帮助类：按日核对银行账户的余额与交易明细，登记、复核并补录缺失记录（bei_missingreord）
 * <p>
 * 检测类型 checktype：balance 余额核对，receipt 回单核对；
 * 补录类型 correcttype：balance 重新查询余额，detail 重新下载交易明细，receipt 重新下载电子回单
 */
public class BalanceCheckErrorHelper {

    /**
     * Serves both as a check type and as a repair type meaning "query the balance again".
     */
    private static final String TYPE_BALANCE = "balance";
    /**
     * Used only as a repair type, chosen when a balance exists but does not reconcile with the
     * details.
     */
    private static final String TYPE_DETAIL = "detail";
    /**
     * Package-visible so that ElecMatchCheckHelper can pass it as the check type and return it as
     * the repair type.
     */
    static final String TYPE_RECEIPT = "receipt";

    private static final String MISSING_ENTITY = "bei_missingreord";
    private static final String DETAIL_ENTITY = "bei_transdetail";

    /**
     * 核对银行账户某日的余额与交易明细，登记缺失记录
     *
     * @param bizDate       核对日期
     * @param bankNumber    银行账号，多个以逗号分隔，为空不限
     * @param bankInterface 是否银企直连账户："1"/"0"，为空时为"1"
     * @return 账户id-缺失说明
     */
    public static Map<Long, String> processBankCheck(Date bizDate, String bankNumber, String bankInterface) {
        // Runs the balance check; the receipt variant enters through ElecMatchCheckHelper.
        return checkAccounts(bizDate, bankNumber, bankInterface, TYPE_BALANCE);
    }

    /**
     * 按检测类型复核缺失记录：已补齐的删除，仍缺失的更新检测结果
     */
    public static void processDataEntityByType(DynamicObject[] records) {
        List<Object> resolved = new ArrayList<>(records.length);
        List<DynamicObject> remain = new ArrayList<>(records.length);
        // Records are reloaded by id so that checks and saves act on the stored state rather than
        // on the caller's objects.
        for (DynamicObject record : reload(records)) {
            // On failure, recheck writes the new repair type and message onto the record, so
            // remain holds entities that are ready to save.
            if (recheck(record, loadAccount(record))) {
                resolved.add(record.getPkValue());
            } else {
                remain.add(record);
            }
        }
        // Each record lands in exactly one of the two lists, so nothing is both deleted and saved.
        saveResult(resolved, remain);
    }

    /**
     * 按补录类型重新从银行获取数据，累加重试次数后复核
     *
     * @return 补录失败或补录后仍缺失的错误信息
     */
    public static List<OperateErrorInfo> repairMissingRecord(DynamicObject[] records) {
        List<OperateErrorInfo> errors = new ArrayList<>(records.length);
        List<Object> resolved = new ArrayList<>(records.length);
        List<DynamicObject> remain = new ArrayList<>(records.length);
        for (DynamicObject record : reload(records)) {
            DynamicObject account = loadAccount(record);
            Date day = DateUtils.getDataFormat(record.getDate("bizdate"), true);
            // The repair runs before the recheck so the check sees whatever the bank download
            // stored. Its messages are reported only if the record is still missing.
            List<String> repairMsgs = repair(record.getString("correcttype"), account, record.getDynamicObject("currency"), day);
            // The try counter grows on every attempt, but it is persisted only for records that
            // stay missing, because resolved ones are deleted.
            record.set("trynum", record.getInt("trynum") + 1);
            if (recheck(record, account)) {
                resolved.add(record.getPkValue());
                continue;
            }
            remain.add(record);
            // When the bank call raised no error but the gap remains, the refreshed check message
            // is reported instead, so each remaining record yields at least one error.
            if (repairMsgs.isEmpty()) {
                repairMsgs.add(String.format(ResManager.loadKDString("补录后仍缺失：%s", "BalanceCheckErrorHelper_3", "tmc-bei-business"),
                        record.getString("checkresult")));
            }
            for (String msg : repairMsgs) {
                errors.add(new OperateErrorInfo(msg, ErrorLevel.Error, record.getPkValue()));
            }
        }
        saveResult(resolved, remain);
        return errors;
    }

    /**
     * 按检测类型核对账户各币别某日的数据，登记或清除缺失记录
     */
    static Map<Long, String> checkAccounts(Date bizDate, String bankNumber, String bankInterface, String checkType) {
        // Normalised day, used as the inclusive lower bound by both checks and stored on
        // registered records.
        Date day = DateUtils.getDataFormat(bizDate, true);
        // Only accounts in normal status are checked, and a blank direct-connect flag defaults to
        // "1".
        QFilter filter = new QFilter("issetbankinterface", "=", StringUtils.isEmpty(bankInterface) ? "1" : bankInterface)
                .and(new QFilter("acctstatus", "=", "normal"));
        if (StringUtils.isNotEmpty(bankNumber)) {
            // Example: "6222,6223" becomes an in filter over both account numbers.
            filter.and(new QFilter("bankaccountnumber", "in", Arrays.asList(bankNumber.split(","))));
        }
        List<DynamicObject> accounts = Arrays.asList(BusinessDataServiceHelper.load("bd_accountbanks",
                "id,bankaccountnumber,company,currency", filter.toArray()));
        Map<Long, String> msgMap = new HashMap<>(16);
        for (DynamicObject account : accounts) {
            for (DynamicObject currencyRow : account.getDynamicObjectCollection("currency")) {
                DynamicObject currency = currencyRow.getDynamicObject("fbasedataid");
                // Every currency row is checked and registered whether or not it passes, so a
                // passing check clears any earlier record for that day.
                String[] result = check(checkType, account, currency, day);
                registerRecord(account, currency, day, checkType, result);
                if (result != null) {
                    // Several failing currencies of one account are joined with a full-width
                    // semicolon into a single message per account id.
                    msgMap.merge(account.getLong("id"), result[1], (a, b) -> a + "；" + b);
                }
            }
        }
        return msgMap;
    }

    /**
     * 核对某日余额：当日余额缺失需补余额；当日余额不等于上一余额加期间发生额需补明细
     *
     * @return {补录类型, 缺失说明}，无缺失时为null
     */
    private static String[] checkBalance(DynamicObject account, DynamicObject currency, Date day) {
        // End of the same day, used as the inclusive upper bound.
        Date dayEnd = DateUtils.getDataFormat(day, false);
        QFilter acctFilter = new QFilter("accountbank", "=", account.getPkValue()).and(new QFilter("currency", "=", currency.getPkValue()));
        DynamicObjectCollection today = QueryServiceHelper.query("bei_bankbalance", "amount",
                new QFilter[]{acctFilter, new QFilter("bizdate", ">=", day), new QFilter("bizdate", "<=", dayEnd)});
        // With no balance row on the day itself, the balance must be queried again and nothing
        // else is compared.
        if (today.isEmpty()) {
            return new String[]{TYPE_BALANCE, String.format(ResManager.loadKDString("银行账号%1$s币别%2$s %3$s的余额缺失。",
                    "BalanceCheckErrorHelper_0", "tmc-bei-business"), account.getString("bankaccountnumber"),
                    currency.getString("number"), DateUtils.formatString(day, "yyyy-MM-dd"))};
        }
        // Takes the single latest balance strictly before the day. With none, the day cannot be
        // reconciled and counts as complete.
        DynamicObjectCollection last = QueryServiceHelper.query("bei_bankbalance", "amount,bizdate",
                new QFilter[]{acctFilter, new QFilter("bizdate", "<", day)}, "bizdate desc", 1);
        if (last.isEmpty()) {
            return null;
        }
        // Details are summed from the end of that earlier balance day up to the end of the checked
        // day, so a gap of several days is covered.
        Date lastEnd = DateUtils.getDataFormat(last.get(0).getDate("bizdate"), false);
        BigDecimal occur = BigDecimal.ZERO;
        for (DynamicObject detail : QueryServiceHelper.query(DETAIL_ENTITY, "creditamount,debitamount",
                new QFilter[]{acctFilter, new QFilter("bizdate", ">", lastEnd), new QFilter("bizdate", "<=", dayEnd)})) {
            // Credits add and debits subtract; a missing amount counts as zero.
            occur = occur.add(nvl(detail.getBigDecimal("creditamount"))).subtract(nvl(detail.getBigDecimal("debitamount")));
        }
        BigDecimal lastAmount = nvl(last.get(0).getBigDecimal("amount"));
        // Only the first balance row of the day is compared when several exist.
        BigDecimal amount = nvl(today.get(0).getBigDecimal("amount"));
        // Example: a previous balance of 1000 with credits of 300 and debits of 120 since then
        // gives 1180. A stored 1180 passes, while 1200 asks for details to be downloaded again.
        // compareTo ignores scale, so 1180.00 also passes.
        if (lastAmount.add(occur).compareTo(amount) == 0) {
            return null;
        }
        return new String[]{TYPE_DETAIL, String.format(ResManager.loadKDString("银行账号%1$s币别%2$s %3$s的余额%4$s不等于上一余额%5$s加发生额%6$s，交易明细可能缺失。",
                "BalanceCheckErrorHelper_1", "tmc-bei-business"), account.getString("bankaccountnumber"), currency.getString("number"),
                DateUtils.formatString(day, "yyyy-MM-dd"), amount.toPlainString(), lastAmount.toPlainString(), occur.toPlainString())};
    }

    /**
     * Any check type other than receipt, including null, runs the balance check.
     */
    private static String[] check(String checkType, DynamicObject account, DynamicObject currency, Date day) {
        return TYPE_RECEIPT.equals(checkType) ? ElecMatchCheckHelper.checkReceipt(account, currency, day)
                : checkBalance(account, currency, day);
    }

    /**
     * 复核一条缺失记录，仍缺失时更新补录类型与检测结果
     *
     * @return 是否已补齐
     */
    private static boolean recheck(DynamicObject record, DynamicObject account) {
        // Uses the record's own check type, currency and day together with the freshly loaded
        // account.
        String[] result = check(record.getString("checktype"), account, record.getDynamicObject("currency"),
                DateUtils.getDataFormat(record.getDate("bizdate"), true));
        if (result == null) {
            return true;
        }
        record.set("correcttype", result[0]);
        record.set("checkresult", result[1]);
        return false;
    }

    private static List<String> repair(String correctType, DynamicObject account, DynamicObject currency, Date day) {
        List<OperateErrorInfo> infos;
        // Any repair type other than balance or receipt, including detail, downloads the
        // transaction details again for the single day.
        if (TYPE_BALANCE.equals(correctType)) {
            // Queries one account's bank balance over a one-day range.
            BalanceQueryParam param = new BalanceQueryParam(currency, day, day, Collections.singletonList(account.getLong("id")));
            infos = ErrorInfoHelper.convertBalanceErrorInfos(new EBBalanceQueryService(param).queryBatchBalance());
        } else if (TYPE_RECEIPT.equals(correctType)) {
            OperateErrorInfo info = AccountBankHelper.downReceipt(account, currency, day, day);
            // Receipt matching runs right after the download, so the recheck can see the new
            // matches. Its outcome goes into a throwaway OperationResult and is not reported.
            new ElecMatchDetailService().doMatchDetail(account, new OperationResult());
            infos = info == null ? Collections.emptyList() : Collections.singletonList(info);
        } else {
            infos = AccountBankHelper.downTransDetailsSync(Collections.singletonList(account), day, day, true);
        }
        // Only the messages are kept; an empty list means the bank call reported no error.
        return infos.stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    /**
     * 登记缺失记录：同账户、币别、日期、检测类型只保留一条，无缺失时删除已有记录
     */
    private static void registerRecord(DynamicObject account, DynamicObject currency, Date day, String checkType, String[] result) {
        // These four fields identify a record. bizdate must already be normalised for the equality
        // filter to find earlier records.
        QFilter[] filters = {new QFilter("accountbank", "=", account.getPkValue()), new QFilter("currency", "=", currency.getPkValue()),
                new QFilter("bizdate", "=", day), new QFilter("checktype", "=", checkType)};
        DynamicObject[] olds = BusinessDataServiceHelper.load(MISSING_ENTITY, "id,correcttype,checkresult", filters);
        if (result == null) {
            if (olds.length > 0) {
                // Deletes every matching record, including any duplicates.
                DeleteServiceHelper.delete(MISSING_ENTITY, Arrays.stream(olds).map(DynamicObject::getPkValue).toArray());
            }
            return;
        }
        // When several records match, only the first is updated.
        DynamicObject record = olds.length > 0 ? olds[0] : BusinessDataServiceHelper.newDynamicObject(MISSING_ENTITY);
        if (olds.length == 0) {
            // The bill number joins the account number, the compact day and the check type with
            // hyphens.
            record.set("billno", account.getString("bankaccountnumber") + "-" + DateUtils.formatString(day, "yyyyMMdd") + "-" + checkType);
            record.set("accountbank", account);
            record.set("currency", currency);
            record.set("bizdate", day);
            record.set("checktype", checkType);
            // A new record starts at zero tries; repairMissingRecord raises the count on each
            // attempt.
            record.set("trynum", 0);
        }
        record.set("correcttype", result[0]);
        record.set("checkresult", result[1]);
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    private static DynamicObject loadAccount(DynamicObject record) {
        // Loads the full account from the record's reference, with one load per record.
        return BusinessDataServiceHelper.loadSingle(record.getDynamicObject("accountbank").getPkValue(), "bd_accountbanks");
    }

    private static DynamicObject[] reload(DynamicObject[] records) {
        Object[] ids = Arrays.stream(records).map(DynamicObject::getPkValue).toArray();
        // Loads the complete missing-record entities by primary key.
        return BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType(MISSING_ENTITY));
    }

    private static void saveResult(List<Object> resolved, List<DynamicObject> remain) {
        // Deletes run before saves, and empty lists skip the service call.
        if (!resolved.isEmpty()) {
            DeleteServiceHelper.delete(MISSING_ENTITY, resolved.toArray());
        }
        if (!remain.isEmpty()) {
            SaveServiceHelper.save(remain.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Treats a missing amount as zero so the arithmetic never meets null.
     */
    private static BigDecimal nvl(BigDecimal amount) {
        return amount == null ? BigDecimal.ZERO : amount;
    }
}
