package kd.tmc.fbp.common.enums;

/** Treasury base library stand-in: the bill status stored in billstatus. */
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

    /** The name of the status with this value; the value itself when it is not one of them. */
    public static String getName(String value) {
        for (BillStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return status.name;
            }
        }
        return value;
    }
}
