/*
 * Only the claimed and confirmed statuses are defined, as the strings "2" and "3".
 */
package kd.tmc.bei.common.enums;

/**
 * 到账通知单的认领状态（claimstatus）
 */
public enum ClaimStatusEnum {
    /** 已认领 */
    CLAIMED("2"),
    /** 已确认 */
    SURE("3");

    private final String value;

    ClaimStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
