/*
 * Three ways a transaction detail can be entered, each mapped to the lowercase text stored in its
 * receredway field.
 */
package kd.tmc.bei.common.enums;

/**
 * 交易明细的入账方式（receredway）
 */
public enum ReceredWayEnum {
    /** 认领入账 */
    CLAIM("claim"),
    /** 银企付款入账 */
    BEIPAY("beipay"),
    /** 自动勾对入账 */
    AUTOMATCH("automatch");

    private final String value;

    ReceredWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
