/*
 * Immutable result of one rule match: the transaction detail id, the id of the rule entry it
 * matched and that entry's rule name, as built by RecPayRuleMatchUtil.
 */
package kd.sdk.tmc.bei.util;

/**
 * 收付款规则匹配结果：交易明细匹配到的规则分录及规则名称
 */
public class MatchResultBean {
    /** 交易明细id */
    private final Long id;
    /** 收付款规则分录id */
    private final Long entryRuleId;
    /** 规则名称 */
    private final String newRuleName;

    public MatchResultBean(Long id, Long entryRuleId, String newRuleName) {
        this.id = id;
        this.entryRuleId = entryRuleId;
        this.newRuleName = newRuleName;
    }

    public Long getId() {
        return id;
    }

    public Long getEntryRuleId() {
        return entryRuleId;
    }

    public String getNewRuleName() {
        return newRuleName;
    }
}
