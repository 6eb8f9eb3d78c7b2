package kd.tmc.fbp.common.compare.api;

import java.util.List;

import kd.tmc.fbp.common.compare.result.CompareResult;

/** Treasury base library stand-in: matches records of two entities by id lists. */
public interface CompareApi {

    /**
     * Matches the source records to the target records.
     *
     * @param orgProp the org property both entities carry; records match only within one org
     */
    List<CompareResult> compare(List<Object> srcIds, List<Object> tarIds, String srcEntity, String tarEntity,
                                String orgProp);
}
