package kd.tmc.fbp.common.enums;

/** Treasury base library stand-in: how a detail was matched (smartmatch). */
public enum MatchStatusEnum {
    /** 智能匹配 */
    SMARTMATCH("1");

    private final String value;

    MatchStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
