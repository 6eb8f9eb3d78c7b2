package kd.tmc.fbp.common.dao;

import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.compare.data.CompareRuleGroup;

/** Treasury base library stand-in: the input of one match calculation: the rule, its groups, source and target rows. */
public class CalMatchData {
    private Object ruleId;
    private List<CompareRuleGroup> compareRuleGroupList;
    private List<Map<String, Object>> srcDataList;
    private List<Map<String, Object>> tarDataList;

    public Object getRuleId() {
        return ruleId;
    }

    public void setRuleId(Object ruleId) {
        this.ruleId = ruleId;
    }

    public List<CompareRuleGroup> getCompareRuleGroupList() {
        return compareRuleGroupList;
    }

    public void setCompareRuleGroupList(List<CompareRuleGroup> compareRuleGroupList) {
        this.compareRuleGroupList = compareRuleGroupList;
    }

    public List<Map<String, Object>> getSrcDataList() {
        return srcDataList;
    }

    public void setSrcDataList(List<Map<String, Object>> srcDataList) {
        this.srcDataList = srcDataList;
    }

    public List<Map<String, Object>> getTarDataList() {
        return tarDataList;
    }

    public void setTarDataList(List<Map<String, Object>> tarDataList) {
        this.tarDataList = tarDataList;
    }
}
