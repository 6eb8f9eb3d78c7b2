/*
 * Matches transaction details against the enabled receipt/payment rules and reports the first
 * fitting rule entry for each detail. Every public entry point loads details by id through
 * loadDetails, and then the private match runs. That method loads all enabled rules once, ordered
 * by number. For each detail it derives the direction from the credit amount and passes the detail
 * to findRuleEntry, which walks the rules and their entries. matchNoticeClaim skips payment
 * details, and matchAndSave writes the names back and saves.
 */
package kd.sdk.tmc.bei.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 收付款规则匹配：按启用的收付款规则（cas_recpayrule）为交易明细找到适用的规则分录。
 * <p>
 * 规则按编码顺序、分录按行号顺序逐条判断，取第一条满足的分录。规则表头的银行账户（accountbank）
 * 为空时适用所有账户；分录条件为空时不限制：e_direction 收付方向（rec 收款、pay 付款），
 * e_oppunit 对方户名包含的文字，e_keyword 摘要包含的文字。
 */
public class RecPayRuleMatchUtil {

    private static final String DETAIL_ENTITY = "bei_transdetail";
    private static final String REC = "rec";
    private static final String PAY = "pay";

    /**
     * 匹配交易明细的收付款规则，未匹配到的明细不在结果中
     *
     * @param ids 交易明细id
     */
    public static List<MatchResultBean> match(Object[] ids) {
        // Details with no fitting entry are left out, so the result can be shorter than ids.
        return match(loadDetails(ids), false);
    }

    /**
     * 认领通知用的规则匹配：只匹配收款明细
     *
     * @param ids 交易明细id
     */
    public static List<MatchResultBean> matchNoticeClaim(Object[] ids) {
        // A detail whose credit amount is null, zero or negative counts as pay and is skipped
        // before any rule is tried.
        return match(loadDetails(ids), true);
    }

    /**
     * 匹配并把规则名称写回交易明细，未匹配到的明细清空规则名称
     *
     * @param ids 交易明细id
     */
    public static void matchAndSave(Object[] ids) {
        DynamicObject[] details = loadDetails(ids);
        // Nothing loaded means nothing to save, and the rule query is skipped too.
        if (details.length == 0) {
            return;
        }
        // Keys are the Long ids that match casts from the detail primary keys, so lookups by
        // getPkValue find them.
        Map<Object, String> ruleNames = new HashMap<>(details.length);
        for (MatchResultBean result : match(details, false)) {
            ruleNames.put(result.getId(), result.getNewRuleName());
        }
        for (DynamicObject detail : details) {
            // Details missing from ruleNames get null, so a detail that matched before but no
            // longer does has its rulename cleared; every loaded detail is saved, matched or not.
            detail.set("rulename", ruleNames.get(detail.getPkValue()));
        }
        SaveServiceHelper.save(details);
    }

    private static DynamicObject[] loadDetails(Object[] ids) {
        // Null or empty ids return an empty array instead of querying with an empty in-filter.
        if (ids == null || ids.length == 0) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(DETAIL_ENTITY,
                "id,accountbank,creditamount,debitamount,oppunit,description,rulename",
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    private static List<MatchResultBean> match(DynamicObject[] details, boolean recOnly) {
        List<MatchResultBean> results = new ArrayList<>(details.length);
        if (details.length == 0) {
            return results;
        }
        // Rules are loaded once per call rather than once per detail; sorting by number decides
        // which rule wins when several fit.
        DynamicObject[] rules = BusinessDataServiceHelper.load("cas_recpayrule",
                "id,number,accountbank,entryentity.e_rulesname,entryentity.e_direction,entryentity.e_oppunit,entryentity.e_keyword",
                new QFilter[]{new QFilter("enable", "=", "1")}, "number");
        for (DynamicObject detail : details) {
            String direction = getDirection(detail);
            if (recOnly && !REC.equals(direction)) {
                continue;
            }
            DynamicObject ruleEntry = findRuleEntry(rules, detail, direction);
            if (ruleEntry != null) {
                // The casts require the detail and entry primary keys to be Long.
                results.add(new MatchResultBean((Long) detail.getPkValue(), (Long) ruleEntry.getPkValue(),
                        ruleEntry.getString("e_rulesname")));
            }
        }
        return results;
    }

    private static DynamicObject findRuleEntry(DynamicObject[] rules, DynamicObject detail, String direction) {
        long accountId = detail.getLong("accountbank");
        for (DynamicObject rule : rules) {
            // The rule's accountbank is a multi-valued link whose fbasedataid holds each account
            // id; an empty set means the rule applies to every account.
            Set<Long> accountIds = rule.getDynamicObjectCollection("accountbank").stream()
                    .map(link -> link.getLong("fbasedataid")).collect(Collectors.toSet());
            if (!accountIds.isEmpty() && !accountIds.contains(accountId)) {
                continue;
            }
            // The first entry whose three conditions all fit wins. For example, an entry with
            // direction "rec", no opponent condition and keyword "fee" fits a detail with credit
            // 100 and description "bank fee", but not one with credit 0.
            for (DynamicObject entry : rule.getDynamicObjectCollection("entryentity")) {
                if (fits(entry.getString("e_direction"), direction::equals)
                        && fits(entry.getString("e_oppunit"), text -> contains(detail.getString("oppunit"), text))
                        && fits(entry.getString("e_keyword"), text -> contains(detail.getString("description"), text))) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * 条件为空时满足，否则按条件判断
     */
    private static boolean fits(String condition, Predicate<String> test) {
        // A blank condition always passes; any other condition is trimmed first, so " rec " still
        // equals rec.
        return StringUtils.isBlank(condition) || test.test(condition.trim());
    }

    private static boolean contains(String value, String text) {
        // A null value never contains the text, so a detail with no opponent name fails any
        // non-blank opponent condition.
        return value != null && value.contains(text);
    }

    /**
     * 贷方金额大于0为收款，否则为付款
     */
    private static String getDirection(DynamicObject detail) {
        BigDecimal creditAmount = detail.getBigDecimal("creditamount");
        // Example: a credit of 100.00 gives rec; a credit of 0 or null gives pay, even when the
        // debit amount is also 0.
        return creditAmount != null && creditAmount.signum() > 0 ? REC : PAY;
    }
}
