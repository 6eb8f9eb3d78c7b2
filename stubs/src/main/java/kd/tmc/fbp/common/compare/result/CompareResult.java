package kd.tmc.fbp.common.compare.result;

import java.util.Set;

/** Treasury base library stand-in: one match: the source ids, the target ids and the rule group that paired them. */
public class CompareResult {
    private final Set<Object> srcIdSet;
    private final Set<Object> tarIdSet;
    private final Object ruleId;

    public CompareResult(Set<Object> srcIdSet, Set<Object> tarIdSet, Object ruleId) {
        this.srcIdSet = srcIdSet;
        this.tarIdSet = tarIdSet;
        this.ruleId = ruleId;
    }

    public Set<Object> getSrcIdSet() {
        return srcIdSet;
    }

    public Set<Object> getTarIdSet() {
        return tarIdSet;
    }

    public Object getRuleId() {
        return ruleId;
    }
}
