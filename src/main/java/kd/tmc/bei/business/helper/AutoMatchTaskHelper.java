/*
 * Groups the given bank transaction rows by company and passes that grouping to
 * AutoMatchCalMultiHelper. It returns an empty list early when no company could be resolved or
 * when the rule check for the business type fails. A company field may hold either a loaded object
 * or a bare id, and both reduce to an id key.
 */
package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.enums.MatchBizTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 智能流水自动匹配任务帮助类
 */
public class AutoMatchTaskHelper {

    private static final Log logger = LogFactory.getLog(AutoMatchTaskHelper.class);

    /**
     * 按公司对智能流水执行自动匹配规则计算
     *
     * @param details 智能收/付款流水
     * @param bizType 匹配的业务类型
     * @return 匹配规则id与匹配结果；没有适用规则时为空列表
     */
    public static List<Pair<Object, List<CompareResult>>> autoMatch(List<DynamicObject> details, MatchBizTypeEnum bizType) {
        Map<Object, List<Object>> tdIdMap = new HashMap<>(8);
        for (DynamicObject detail : details) {
            Object company = detail.get("company");
            Object companyId = company instanceof DynamicObject ? ((DynamicObject) company).getPkValue() : company;
            // Rows with no company are skipped and take no part in matching.
            if (companyId != null) {
                tdIdMap.computeIfAbsent(companyId, k -> new ArrayList<>()).add(detail.getPkValue());
            }
        }
        if (tdIdMap.isEmpty() || !AutoMatchCalMultiHelper.isExistSmartRule(tdIdMap.keySet(), bizType)) {
            logger.info("没有适用的智能匹配规则，业务类型：{}", bizType);
            return Collections.emptyList();
        }
        // The company key set is passed alongside the map it came from, so both arguments always
        // describe the same companies.
        return AutoMatchCalMultiHelper.autoMatchCal(tdIdMap.keySet(), tdIdMap, bizType);
    }
}
