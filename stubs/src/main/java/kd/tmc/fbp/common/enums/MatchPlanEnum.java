package kd.tmc.fbp.common.enums;

/** Treasury base library stand-in: the relation of a match plan row (relation of the rule's match plan). */
public enum MatchPlanEnum {
    /** 日期相差天数 */
    DIFF("diff"),
    /** 包含 */
    LIKE("like"),
    /** 被包含 */
    LIKERIGHT("likeright"),
    /** 相互包含 */
    LIKEBOTH("likeboth");

    private final String value;

    MatchPlanEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
