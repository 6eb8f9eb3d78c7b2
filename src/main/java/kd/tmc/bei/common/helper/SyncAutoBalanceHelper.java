/*
 * createBalance groups details by account and currency. For each group, createGroupBalance merges
 * the details with those already stored for the same days and picks the last detail of each day.
 * Its running balance is written into an existing or new bei_bankbalance row. All rows are saved
 * together, and their count can be put into a cache under the request trace id.
 * checkAndAutoBalance first keeps only details of companies whose parameter bei010 is 1, while
 * autoCreateBalance uses every detail given.
 */
package kd.tmc.bei.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 离线交易明细（bei_betransdetail_imp）自动生成银行余额（bei_bankbalance）
 * <p>
 * 按账户、币别、交易日分组，当日最后一笔明细（按交易时间、排序号）的余额即当日余额，
 * 已存在的当日余额被更新，不存在时新增。
 */
public class SyncAutoBalanceHelper {

    /** 手动同步生成的余额条数，按 traceId 存入缓存 */
    private static final String RESULT_CACHE_KEY = "auto_balance_cache_result_";

    /**
     * Fields loaded for stored details. They must cover everything createGroupBalance reads from a
     * row, because stored and in-memory rows are mixed.
     */
    private static final String DETAIL_FIELDS = "id,company,currency,accountbank,bizdate,transbalance,biztime,sortno";

    /**
     * 未指定银行账户时自动生成余额的账户：组织下正常、未开通银企接口的账户
     */
    public static QFilter getAccountBankQfilter(List<Long> orgIds) {
        return new QFilter("company", "in", orgIds)
                .and("acctstatus", "=", "normal")
                .and("issetbankinterface", "=", "0");
    }

    /**
     * 手动同步：按明细生成余额，生成的余额条数存入缓存
     *
     * @param transDetails 交易明细
     * @param cache        存放结果的缓存
     */
    public static void autoCreateBalance(DynamicObject[] transDetails, DistributeSessionlessCache cache) {
        // There is no exclusion set and no parameter check here: every given detail with account,
        // currency and date counts.
        int count = createBalance(Arrays.asList(transDetails), Collections.emptySet());
        if (cache != null) {
            // The key joins the prefix with the trace id, so a later read in the same request
            // trace can find the count. A null cache just skips storing.
            cache.put(RESULT_CACHE_KEY + RequestContext.get().getTraceId(), count);
        }
    }

    /**
     * 保存或删除离线明细时，为参数“余额生成方式”（bei010）为按明细生成（1）的公司重算相关日期的余额
     *
     * @param details  交易明细
     * @param isDelete 明细正被删除：重算时不计这些明细
     * @param cache    存放结果的缓存，可为空
     */
    public static void checkAndAutoBalance(DynamicObject[] details, boolean isDelete, DistributeSessionlessCache cache) {
        // A detail is kept only if it has a company and that company's BEI parameter bei010 equals
        // the text 1. A missing company or any other value drops it.
        List<DynamicObject> genDetails = Arrays.stream(details)
                .filter(detail -> detail.getDynamicObject("company") != null && "1".equals(TmcParameterHelper.getAppParameter(
                        TmcAppEnum.BEI.getId(), detail.getDynamicObject("company").getLong("id"), "bei010")))
                .collect(Collectors.toList());
        // Returning here leaves the cache untouched when nothing qualifies.
        if (genDetails.isEmpty()) {
            return;
        }
        // When deleting, the kept details still decide which days are recalculated, but their ids
        // are removed from the rows. Each day's balance then comes from what remains.
        Set<Object> excludedIds = isDelete
                ? genDetails.stream().map(DynamicObject::getPkValue).collect(Collectors.toSet()) : Collections.emptySet();
        int count = createBalance(genDetails, excludedIds);
        if (cache != null) {
            cache.put(RESULT_CACHE_KEY + RequestContext.get().getTraceId(), count);
        }
    }

    /**
     * @return 生成或更新的余额条数
     */
    private static int createBalance(Collection<DynamicObject> details, Set<Object> excludedIds) {
        // Details without account, currency or business date are dropped. The key, such as 1001#1,
        // puts one account and currency in each group whatever their dates.
        Map<String, List<DynamicObject>> groups = details.stream().filter(detail -> detail.getDynamicObject("accountbank") != null
                        && detail.getDynamicObject("currency") != null && detail.getDate("bizdate") != null)
                .collect(Collectors.groupingBy(detail -> detail.getDynamicObject("accountbank").getPkValue()
                        + "#" + detail.getDynamicObject("currency").getPkValue()));
        List<DynamicObject> balances = new ArrayList<>(16);
        for (List<DynamicObject> group : groups.values()) {
            balances.addAll(createGroupBalance(group, excludedIds));
        }
        if (!balances.isEmpty()) {
            // Balances from all groups are saved in one call.
            SaveServiceHelper.save(balances.toArray(new DynamicObject[0]));
        }
        // The count covers new and updated rows together. A day left with no row after exclusion
        // adds nothing and its existing balance is not touched.
        return balances.size();
    }

    /**
     * 一个账户、币别的明细所在各交易日的余额
     */
    private static List<DynamicObject> createGroupBalance(List<DynamicObject> group, Set<Object> excludedIds) {
        // The group is never empty, because groupingBy creates keys only for present elements. The
        // first detail therefore supplies the shared account and currency.
        DynamicObject first = group.get(0);
        Object accountId = first.getDynamicObject("accountbank").getPkValue();
        Object currencyId = first.getDynamicObject("currency").getPkValue();
        // Days are cut to midnight and sorted, giving the first and last day for the query.
        TreeSet<Date> days = group.stream().map(detail -> DateUtils.truncateDate(detail.getDate("bizdate")))
                .collect(Collectors.toCollection(TreeSet::new));
        // 已保存的明细与本次明细合并，本次明细优先（可能尚未提交）
        Map<Object, DynamicObject> rows = new LinkedHashMap<>(16);
        // The range runs from the first day up to, but not including, the day after the last day.
        // With days on the 1st and 5th it covers the 1st to the 5th, and rows from the 2nd to the
        // 4th are later skipped by the days check.
        QFilter filter = new QFilter("accountbank", "=", accountId).and("currency", "=", currencyId)
                .and("bizdate", ">=", days.first()).and("bizdate", "<", DateUtils.getNextDay(days.last(), 1));
        for (DynamicObject stored : BusinessDataServiceHelper.load("bei_betransdetail_imp", DETAIL_FIELDS, filter.toArray())) {
            rows.put(stored.getPkValue(), stored);
        }
        // Putting the group after the stored rows lets each in-memory detail replace the stored
        // row with the same id.
        group.forEach(detail -> rows.put(detail.getPkValue(), detail));
        // Removal must follow the merge; otherwise excluded ids would come back through the stored
        // rows.
        excludedIds.forEach(rows::remove);
        Map<Date, DynamicObject> lastOfDay = new LinkedHashMap<>(days.size());
        // A later biztime wins and sortno breaks ties. A null biztime sorts before any time, so
        // such a row is last only if no row of that day has a time.
        Comparator<DynamicObject> order = Comparator.comparing((DynamicObject row) -> row.getDate("biztime"),
                Comparator.nullsFirst(Comparator.naturalOrder())).thenComparingLong(row -> row.getLong("sortno"));
        for (DynamicObject row : rows.values()) {
            Date day = DateUtils.truncateDate(row.getDate("bizdate"));
            if (days.contains(day)) {
                // The merge keeps the current row when it compares greater or equal. With biztime
                // 10:00 and sortno 2 and 5, the sortno 5 row wins; on a full tie the row met first
                // stays.
                lastOfDay.merge(day, row, (a, b) -> order.compare(a, b) >= 0 ? a : b);
            }
        }
        // Read once per group; it only supplies the bank for new balance rows.
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountbanks", "id,bank",
                new QFilter("id", "=", accountId).toArray());
        List<DynamicObject> balances = new ArrayList<>(lastOfDay.size());
        for (Map.Entry<Date, DynamicObject> entry : lastOfDay.entrySet()) {
            // An existing balance for the same account, currency and day is reused, so repeated
            // runs update it rather than add a duplicate.
            DynamicObject balance = BusinessDataServiceHelper.loadSingle("bei_bankbalance",
                    "id,company,amount,valibalance,datasource,modifytime",
                    new QFilter("accountbank", "=", accountId).and("currency", "=", currencyId)
                            .and("bizdate", "=", entry.getKey()).toArray());
            if (balance == null) {
                balance = BusinessDataServiceHelper.newDynamicObject("bei_bankbalance");
                balance.set("accountbank", accountId);
                balance.set("currency", currencyId);
                balance.set("bizdate", entry.getKey());
                // bank is set only on new rows, and a missing account row leaves it null.
                balance.set("bank", account == null ? null : account.get("bank"));
            }
            // The day's last running balance becomes both amount and valibalance, and company is
            // taken from that same detail.
            BigDecimal amount = entry.getValue().getBigDecimal("transbalance");
            balance.set("company", entry.getValue().getDynamicObject("company"));
            balance.set("amount", amount);
            balance.set("valibalance", amount);
            // datasource marks the row as generated from details.
            balance.set("datasource", DataSourceEnum.DETAILGEN.getValue());
            balance.set("modifytime", DateUtils.getCurrentTime());
            balances.add(balance);
        }
        return balances;
    }
}
