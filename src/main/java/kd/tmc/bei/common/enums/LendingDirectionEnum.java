/*
 * Only the receipt value "2" is defined; a payment value has no constant here.
 */
package kd.tmc.bei.common.enums;

/**
 * 电子回单的借贷标记（creditdebitflag）：1 为付款（借），2 为收款（贷）
 */
public enum LendingDirectionEnum {
    /** 收款 */
    IN("2");

    private final String value;

    LendingDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
