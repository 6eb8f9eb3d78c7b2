package kd.tmc.fbp.common.compare.data;

import java.util.List;
import java.util.Set;

/**
 * Treasury base library stand-in: a group of rules that must all hold for a source row and a target
 * row to match. srcIdSet and tarIdSet, when set, limit the rows the group may pair; enableMultiRes
 * lets a source row match when several target rows fit (the nearest is taken).
 */
public class CompareRuleGroup {
    private List<CompareRule> compareRuleList;
    private boolean enableMultiRes;
    private Set<Object> srcIdSet;
    private Set<Object> tarIdSet;
    private Object ruleId;

    public List<CompareRule> getCompareRuleList() {
        return compareRuleList;
    }

    public void setCompareRuleList(List<CompareRule> compareRuleList) {
        this.compareRuleList = compareRuleList;
    }

    public boolean isEnableMultiRes() {
        return enableMultiRes;
    }

    public void setEnableMultiRes(boolean enableMultiRes) {
        this.enableMultiRes = enableMultiRes;
    }

    public Set<Object> getSrcIdSet() {
        return srcIdSet;
    }

    public void setSrcIdSet(Set<Object> srcIdSet) {
        this.srcIdSet = srcIdSet;
    }

    public Set<Object> getTarIdSet() {
        return tarIdSet;
    }

    public void setTarIdSet(Set<Object> tarIdSet) {
        this.tarIdSet = tarIdSet;
    }

    public Object getRuleId() {
        return ruleId;
    }

    public void setRuleId(Object ruleId) {
        this.ruleId = ruleId;
    }
}
