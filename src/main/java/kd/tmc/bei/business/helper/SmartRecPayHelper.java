/*
 * Merges one entity-to-id-set map into another, taking the union of ids for each entity. A null
 * source leaves the target unchanged.
 */
package kd.tmc.bei.business.helper;

import java.util.HashSet;
import java.util.Map;

/**
 * 智能收付帮助类
 */
public class SmartRecPayHelper {

    /**
     * 将单据关系合并到目标映射：同一实体的id集合取并集
     *
     * @param target 目标映射 实体标识-单据id集合
     * @param source 待合并映射，可为空
     */
    public static void mergerMap(Map<String, HashSet<Long>> target, Map<String, HashSet<Long>> source) {
        if (source == null) {
            return;
        }
        // Ids are added into the target's own sets, so none of the source's sets is stored in the
        // target.
        source.forEach((entity, ids) -> target.computeIfAbsent(entity, k -> new HashSet<>()).addAll(ids));
    }
}
