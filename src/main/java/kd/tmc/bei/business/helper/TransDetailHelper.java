/*
 * Decides whether a transaction detail has been tied to any downstream business, and rebuilds
 * daily balance rows from transaction details. detailGenerateBalance handles one batch of a
 * company's accounts, sharing a countdown latch that it counts down once per call and a log map
 * keyed by account number and currency number. For each account currency it picks a start date
 * from the log and regenerates every day's balance up to today. Each balance is the last earlier
 * balance plus the daily net amounts, and the run time is written back to the log.
 */
package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 交易明细帮助类：判断明细是否已关联业务，按明细生成历史余额
 */
public class TransDetailHelper {

    private static final Log logger = LogFactory.getLog(TransDetailHelper.class);

    /**
     * Days are keyed as formatted strings, so details and balances on the same calendar day share
     * a key whatever their time.
     */
    private static final String DAY_FORMAT = "yyyy-MM-dd";

    /**
     * 交易明细是否未关联任何业务（未匹配回单、未生成日记账、未入账、未认领通知、未上划下拨、非银行代扣）
     */
    public static boolean noneBusiness(DynamicObject detail) {
        // A blank value and the pending value of receredtype both count as no business; any other
        // value means the detail was handled.
        String receredType = detail.getString("receredtype");
        // The result is true only when every flag is false and the claim notice number is blank.
        return !detail.getBoolean("ismatchereceipt")
                && !detail.getBoolean("isdowntobankstate")
                && !detail.getBoolean("isdownbankjournal")
                && (StringUtils.isBlank(receredType) || ReceredtypeEnum.Pending.getValue().equals(receredType))
                && StringUtils.isBlank(detail.getString("claimnoticebillno"))
                && !detail.getBoolean("istransdown")
                && !detail.getBoolean("istransup")
                && !detail.getBoolean("isbankwithholding")
                && !detail.getBoolean("isreced");
    }

    /**
     * 按交易明细生成一批账户的历史余额，完成后计数器减一
     *
     * @param companyId      公司id
     * @param acctIds        本批银行账户id
     * @param cycle          向前生成的天数，为空时为1
     * @param countDownLatch 批次计数器
     * @param index          批次序号
     * @param genBalanceLogs 生成日志，键为“银行账号#币别编码”
     */
    public static void detailGenerateBalance(Long companyId, List<Long> acctIds, String cycle, CountDownLatch countDownLatch,
                                             int index, Map<String, List<DynamicObject>> genBalanceLogs) {
        long begin = System.currentTimeMillis();
        try {
            Date today = DateUtils.getCurrentDate();
            // A non-empty cycle must parse as an integer and is passed as the day count to
            // DateUtils.getLastDay; blank uses 1. A parse failure is caught below, logged, and
            // still releases the latch.
            Date defaultStart = DateUtils.getLastDay(today, StringUtils.isNotEmpty(cycle) ? Integer.parseInt(cycle) : 1);
            DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountbanks", "id,bankaccountnumber,company,bank,currency",
                    new QFilter("id", "in", acctIds).toArray());
            for (DynamicObject account : accounts) {
                for (DynamicObject currencyRow : account.getDynamicObjectCollection("currency")) {
                    DynamicObject currency = currencyRow.getDynamicObject("fbasedataid");
                    // Logs are looked up by account number and currency number joined with "#",
                    // and only the first entry is used.
                    List<DynamicObject> logs = genBalanceLogs.get(account.getString("bankaccountnumber") + "#" + currency.getString("number"));
                    DynamicObject log = logs == null || logs.isEmpty() ? null : logs.get(0);
                    Date start = getStartDate(log, defaultStart);
                    genBalance(account, currency, start, today);
                    // A new log keeps the start date of its first run as the initial date, which
                    // later runs can fall back to.
                    if (log == null) {
                        log = BusinessDataServiceHelper.newDynamicObject("bei_genbalance_log");
                        log.set("accountbank", account);
                        log.set("currency", currency);
                        log.set("initdate", start);
                    }
                    // Each account currency is saved as soon as it is done, so a failure later in
                    // the batch keeps the earlier progress.
                    log.set("lastupdatetime", DateUtils.getCurrentTime());
                    SaveServiceHelper.save(new DynamicObject[]{log});
                }
            }
        } catch (Exception e) {
            // Any failure stops the rest of the batch but is only logged, never rethrown.
            logger.error("按明细生成余额失败，公司：" + companyId + "，批次：" + index, e);
        } finally {
            logger.info("按明细生成余额，公司：{}，批次：{}，耗时：{}", companyId, index, System.currentTimeMillis() - begin);
            // Counting down in finally releases the waiting caller even when the batch fails.
            countDownLatch.countDown();
        }
    }

    /**
     * 生成起始日期：不早于初始日期；上次生成后明细或余额被删除时，从初始日期重新生成
     */
    private static Date getStartDate(DynamicObject log, Date defaultStart) {
        if (log == null) {
            return defaultStart;
        }
        Date initDate = log.getDate("initdate");
        Date lastUpdate = log.getDate("lastupdatetime");
        boolean deleted = isAfter(log.getDate("deletetime"), lastUpdate) || isAfter(log.getDate("balancedeletetime"), lastUpdate);
        // Generation never starts before the initial date: when the initial date is later than the
        // default start, it wins. When details or balances were deleted after the last update,
        // generation restarts from the initial date even if that is earlier. Otherwise it uses the
        // default start.
        if (initDate != null && (deleted || initDate.after(defaultStart))) {
            return DateUtils.getDataFormat(initDate, true);
        }
        return defaultStart;
    }

    private static boolean isAfter(Date time, Date lastUpdate) {
        // A deletion time counts as newer when the log has no update time at all.
        return time != null && (lastUpdate == null || time.after(lastUpdate));
    }

    /**
     * 逐日计算余额：当日余额 = 上日余额 + 当日收入 - 当日支出，无上日余额时从0起算
     */
    private static void genBalance(DynamicObject account, DynamicObject currency, Date start, Date end) {
        Object acctId = account.getPkValue();
        Object currId = currency.getPkValue();
        DynamicObjectCollection last = QueryServiceHelper.query("bei_bankbalance", "amount",
                new QFilter[]{new QFilter("accountbank", "=", acctId), new QFilter("currency", "=", currId),
                        new QFilter("bizdate", "<", start)}, "bizdate desc", 1);
        // The opening balance is the latest stored balance before the start day, or zero when none
        // exists.
        BigDecimal balance = last.isEmpty() ? BigDecimal.ZERO : nvl(last.get(0).getBigDecimal("amount"));

        QFilter rangeFilter = new QFilter("accountbank", "=", acctId).and(new QFilter("currency", "=", currId))
                .and(new QFilter("bizdate", ">=", start)).and(new QFilter("bizdate", "<=", DateUtils.getDataFormat(end, false)));
        Map<String, BigDecimal> dayAmounts = new HashMap<>(16);
        for (DynamicObject detail : QueryServiceHelper.query("bei_transdetail", "bizdate,creditamount,debitamount", rangeFilter.toArray())) {
            BigDecimal amount = nvl(detail.getBigDecimal("creditamount")).subtract(nvl(detail.getBigDecimal("debitamount")));
            // Daily net amount is credits minus debits, summed over all details of that day.
            dayAmounts.merge(DateUtils.formatString(detail.getDate("bizdate"), DAY_FORMAT), amount, BigDecimal::add);
        }
        Map<String, DynamicObject> oldBalances = new HashMap<>(16);
        for (DynamicObject row : BusinessDataServiceHelper.load("bei_bankbalance", "id,bizdate,amount,valibalance,lstbalance,datasource,modifytime", rangeFilter.toArray())) {
            // Existing balance rows are reused by day, so reruns overwrite rather than duplicate.
            // If a day has several rows, the last one loaded is kept.
            oldBalances.put(DateUtils.formatString(row.getDate("bizdate"), DAY_FORMAT), row);
        }

        List<DynamicObject> rows = new ArrayList<>(16);
        // Every day from start to end inclusive gets a row, including days without details, which
        // carry the previous balance forward.
        for (Date day = start; day.compareTo(end) <= 0; day = DateUtils.getNextDay(day, 1)) {
            String key = DateUtils.formatString(day, DAY_FORMAT);
            DynamicObject row = oldBalances.get(key);
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject("bei_bankbalance");
                row.set("company", account.getDynamicObject("company"));
                row.set("bank", account.getDynamicObject("bank"));
                row.set("accountbank", account);
                row.set("currency", currency);
                row.set("bizdate", day);
            }
            // lstbalance holds the balance before this day's movement. Example: an opening of 500
            // with a net of +200 gives lstbalance 500 and amount and valibalance 700, and the next
            // day starts from 700.
            row.set("lstbalance", balance);
            balance = balance.add(dayAmounts.getOrDefault(key, BigDecimal.ZERO));
            row.set("amount", balance);
            row.set("valibalance", balance);
            // Every row, new or reused, is marked as generated from details.
            row.set("datasource", DataSourceEnum.DETAILGEN.getValue());
            row.set("modifytime", DateUtils.getCurrentTime());
            rows.add(row);
        }
        // All days of one account currency are saved in a single call.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    private static BigDecimal nvl(BigDecimal amount) {
        return amount == null ? BigDecimal.ZERO : amount;
    }
}
