/*
 * Two match ways, stored as the strings "1" and "2", with no lookup back from a value.
 */
package kd.tmc.bei.common.enums;

/**
 * 电子回单与交易明细的匹配方式（matchtype）
 */
public enum ReceiptMatchTypeEnum {
    /** 按回单号精确匹配 */
    ACCURATE("1"),
    /** 按规则解析匹配 */
    PARSE("2");

    private final String value;

    ReceiptMatchTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
