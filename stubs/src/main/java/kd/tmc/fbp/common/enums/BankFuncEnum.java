package kd.tmc.fbp.common.enums;

/** Treasury base library stand-in: a bank interface function of an account (bebankfunc, e_bankfunction). */
public enum BankFuncEnum {
    /** 明细、余额查询 */
    QUERY("query"),
    /** 电子回单 */
    RECEIPT("receipt");

    private final String value;

    BankFuncEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
