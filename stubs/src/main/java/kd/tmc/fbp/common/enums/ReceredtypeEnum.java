package kd.tmc.fbp.common.enums;

/** Treasury base library stand-in: the posting state of a transaction detail (receredtype). */
public enum ReceredtypeEnum {
    /** 未入账 */
    Pending("0"),
    /** 已入账 */
    ACCOUNTED("3");

    private final String value;

    ReceredtypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
