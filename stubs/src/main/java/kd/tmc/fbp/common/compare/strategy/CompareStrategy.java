package kd.tmc.fbp.common.compare.strategy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.compare.data.CompareRule;
import kd.tmc.fbp.common.compare.data.CompareRuleGroup;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * Treasury base library stand-in: the rule-group strategy of the compare engine. Groups are tried
 * in order; within a group each free source row (in list order) is paired with the free target row
 * for which every rule holds. When several target rows hold, the row is left unmatched unless the
 * group enables multiple results; then the one nearest by "__bizdate", then earliest by
 * "__createtime", is taken. A row is paired once. Values compare as numbers when both are numbers,
 * records by their id, dates by day ("yyyy-MM-dd" text is a date), anything else as trimmed text;
 * null or blank text is empty.
 */
public class CompareStrategy {
    private final List<CompareRuleGroup> ruleGroups;

    public CompareStrategy(List<CompareRuleGroup> ruleGroups) {
        this.ruleGroups = ruleGroups;
    }

    public List<CompareResult> compare(List<Map<String, Object>> srcDataList, List<Map<String, Object>> tarDataList) {
        List<CompareResult> results = new ArrayList<>();
        Set<Object> usedSrc = new HashSet<>();
        Set<Object> usedTar = new HashSet<>();
        for (CompareRuleGroup group : ruleGroups) {
            for (Map<String, Object> src : srcDataList) {
                Object srcId = src.get("id");
                if (usedSrc.contains(srcId) || !allowed(group.getSrcIdSet(), srcId)) {
                    continue;
                }
                List<Map<String, Object>> candidates = new ArrayList<>();
                for (Map<String, Object> tar : tarDataList) {
                    Object tarId = tar.get("id");
                    if (!usedTar.contains(tarId) && allowed(group.getTarIdSet(), tarId) && matches(group, src, tar)) {
                        candidates.add(tar);
                    }
                }
                if (candidates.isEmpty() || candidates.size() > 1 && !group.isEnableMultiRes()) {
                    continue;
                }
                Map<String, Object> tar = nearest(src, candidates);
                usedSrc.add(srcId);
                usedTar.add(tar.get("id"));
                results.add(new CompareResult(new HashSet<>(Collections.singleton(srcId)),
                        new HashSet<>(Collections.singleton(tar.get("id"))), group.getRuleId()));
            }
        }
        return results;
    }

    private static boolean allowed(Set<Object> ids, Object id) {
        return ids == null || ids.contains(id);
    }

    private static boolean matches(CompareRuleGroup group, Map<String, Object> src, Map<String, Object> tar) {
        for (CompareRule rule : group.getCompareRuleList()) {
            if (!holds(rule, value(src.get(rule.getPropNameSrc())), value(tar.get(rule.getPropNameTgt())))) {
                return false;
            }
        }
        return true;
    }

    private static boolean holds(CompareRule rule, Object src, Object tar) {
        if (src == null || tar == null) {
            return src == null && tar == null && rule.isNullMatch();
        }
        switch (rule.getSymbol()) {
            case DATE_DIFF:
                return Math.abs(DateUtils.getDiffDays(day(src), day(tar))) <= rule.getExtraVal();
            case STR_MATCH:
                String s = src.toString();
                String t = tar.toString();
                if (rule.getExtraVal() == 1) {
                    return s.contains(t);
                }
                return rule.getExtraVal() == -1 ? t.contains(s) : s.contains(t) || t.contains(s);
            default:
                if (src instanceof BigDecimal && tar instanceof BigDecimal) {
                    return ((BigDecimal) src).compareTo((BigDecimal) tar) == 0;
                }
                return src.toString().equals(tar.toString());
        }
    }

    /** The value as compared: null for empty, a record's id, numbers as BigDecimal, text trimmed. */
    private static Object value(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value == null || value instanceof Date) {
            return value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : text;
    }

    private static Date day(Object value) {
        return value instanceof Date ? (Date) value : DateUtils.stringToDate(value.toString().substring(0, 10), "yyyy-MM-dd");
    }

    private static Map<String, Object> nearest(Map<String, Object> src, List<Map<String, Object>> candidates) {
        Map<String, Object> best = candidates.get(0);
        for (Map<String, Object> candidate : candidates) {
            long distance = distance(src, candidate);
            long bestDistance = distance(src, best);
            if (distance < bestDistance || distance == bestDistance && created(candidate) < created(best)) {
                best = candidate;
            }
        }
        return best;
    }

    private static long distance(Map<String, Object> src, Map<String, Object> tar) {
        Object one = src.get("__bizdate");
        Object other = tar.get("__bizdate");
        return one instanceof Date && other instanceof Date
                ? Math.abs(((Date) one).getTime() - ((Date) other).getTime()) : Long.MAX_VALUE;
    }

    private static long created(Map<String, Object> row) {
        Object created = row.get("__createtime");
        return created instanceof Date ? ((Date) created).getTime() : Long.MAX_VALUE;
    }
}
