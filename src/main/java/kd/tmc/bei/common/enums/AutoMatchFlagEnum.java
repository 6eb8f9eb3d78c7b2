/*
 * The values are the strings "0" to "3"; there is no lookup from a value back to a constant.
 */
package kd.tmc.bei.common.enums;

/**
 * 业务单据与交易明细的匹配状态（matchflag）
 */
public enum AutoMatchFlagEnum {
    /** 未匹配 */
    NONE("0"),
    /** 部分匹配 */
    SOME("1"),
    /** 全部匹配 */
    ALL("2"),
    /** 匹配异常 */
    ERROR("3");

    private final String value;

    AutoMatchFlagEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
