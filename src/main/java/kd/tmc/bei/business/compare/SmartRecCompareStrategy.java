/*
 * Runs the base CompareStrategy one rule group at a time over the source and target rows that are
 * still free. Results are collected in group order, so earlier groups take precedence. After each
 * group, the matched source and target rows are dropped. Target rows whose entry.id or entrys.id
 * points at a matched id are dropped too, which stops a bill matched by header from being matched
 * again by entry, and the reverse.
 */
package kd.tmc.bei.business.compare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.compare.data.CompareRuleGroup;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.compare.strategy.CompareStrategy;

/**
 * 智能收付匹配策略：按规则组顺序逐组匹配。
 * <p>
 * 有分录的业务单据每个分录对应两行目标数据：表头行（id为单据id，entry.id/entrys.id为分录id）和分录行（id为分录id，
 * entry.id/entrys.id为单据id）。同一组内目标行按id去重；一组匹配后，按表头匹配的单据不再参与分录匹配，
 * 按分录匹配的单据不再参与表头匹配。
 */
public class SmartRecCompareStrategy extends CompareStrategy {

    /**
     * The two keys through which a target row points at its counterpart header or entry row.
     */
    private static final List<String> LINK_KEYS = Arrays.asList("entry.id", "entrys.id");

    private final List<CompareRuleGroup> ruleGroups;

    public SmartRecCompareStrategy(List<CompareRuleGroup> ruleGroups) {
        super(ruleGroups);
        this.ruleGroups = ruleGroups;
    }

    @Override
    public List<CompareResult> compare(List<Map<String, Object>> srcDataList, List<Map<String, Object>> tarDataList) {
        List<CompareResult> results = new ArrayList<>();
        // Working copies, so removing matched rows never changes the caller's lists.
        List<Map<String, Object>> freeSrc = new ArrayList<>(srcDataList);
        List<Map<String, Object>> freeTar = new ArrayList<>(tarDataList);
        for (CompareRuleGroup group : ruleGroups) {
            // 同一单据的多行表头数据只保留一行，避免被当作多个候选
            Map<Object, Map<String, Object>> distinctTar = new LinkedHashMap<>(freeTar.size());
            // putIfAbsent keeps the first row for each id; the header rows of one bill share the
            // bill id and would otherwise be separate candidates.
            freeTar.forEach(t -> distinctTar.putIfAbsent(t.get("id"), t));
            List<CompareResult> groupResults = new CompareStrategy(Collections.singletonList(group))
                    .compare(freeSrc, new ArrayList<>(distinctTar.values()));
            results.addAll(groupResults);

            Set<Object> usedSrc = groupResults.stream().flatMap(r -> r.getSrcIdSet().stream()).collect(Collectors.toSet());
            Set<Object> usedTar = groupResults.stream().flatMap(r -> r.getTarIdSet().stream()).collect(Collectors.toSet());
            // 已匹配行及与其关联的行（表头对应的分录行、分录对应的表头行）都不再参与后续规则组
            Set<Object> blocked = new HashSet<>(usedTar);
            // Example: if entry row 11 of bill 5 matched, the header row with entry.id 11 adds id
            // 5, which blocks every header row of bill 5. If header 5 matched, entry rows with
            // entry.id 5 are blocked.
            freeTar.stream().filter(t -> LINK_KEYS.stream().anyMatch(k -> usedTar.contains(t.get(k))))
                    .forEach(t -> blocked.add(t.get("id")));
            freeSrc.removeIf(s -> usedSrc.contains(s.get("id")));
            freeTar.removeIf(t -> blocked.contains(t.get("id")));
        }
        return results;
    }
}
