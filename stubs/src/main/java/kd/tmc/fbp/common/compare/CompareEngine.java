package kd.tmc.fbp.common.compare;

import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.compare.strategy.CompareStrategy;

/**
 * Treasury base library stand-in: matches source rows to target rows (maps of property values, each
 * with its "id") by a strategy's rule groups.
 */
public class CompareEngine {
    private final List<Map<String, Object>> srcDataList;
    private final List<Map<String, Object>> tarDataList;

    public CompareEngine(List<Map<String, Object>> srcDataList, List<Map<String, Object>> tarDataList) {
        this.srcDataList = srcDataList;
        this.tarDataList = tarDataList;
    }

    public List<CompareResult> compare(CompareStrategy strategy) {
        return strategy.compare(srcDataList, tarDataList);
    }
}
