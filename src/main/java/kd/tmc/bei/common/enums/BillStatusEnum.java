/*
 * Statuses map single-letter values to display names, and getName searches all constants in
 * declaration order.
 */
package kd.tmc.bei.common.enums;

/**
 * 单据状态（billstatus）
 */
public enum BillStatusEnum {
    SAVE("A", "暂存"),
    SUBMIT("B", "已提交"),
    AUDIT("C", "已审核"),
    PAY("D", "已付款"),
    BIT_BACK("F", "已打回");

    private final String value;
    private final String name;

    BillStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按状态值取状态名称，未知的值原样返回
     */
    public static String getName(String value) {
        // An unknown value is returned unchanged, so "Z" yields "Z" and null yields null.
        for (BillStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return status.name;
            }
        }
        return value;
    }
}
