/*
 * Two entry states of a transaction detail, each with the string code stored in its receredtype
 * field.
 */
package kd.tmc.bei.common.enums;

/**
 * 交易明细的入账状态（receredtype）
 */
public enum ReceredTypeEnum {
    /** 待入账 */
    UNRECERED("0"),
    /** 已入账 */
    RECERED("3");

    private final String value;

    ReceredTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
