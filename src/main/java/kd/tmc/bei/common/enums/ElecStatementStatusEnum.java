/*
 * Each constant pairs its stored value with the status text the gateway returns. OP has no gateway
 * text, so it can only be set directly and is never found by the lookup.
 */
package kd.tmc.bei.common.enums;

/**
 * 余额对账单（按账户）的银行状态（bankstatus），及网关返回的对账状态与之的对应
 */
public enum ElecStatementStatusEnum {
    /** 待提交 */
    OP("OP", null),
    /** 已提交银行 */
    OS("OS", "SUBMITTED"),
    /** 银行处理中 */
    BP("BP", "BANK_PROCESSING"),
    /** 银行已确认 */
    OC("OC", "BANK_SUCCESS"),
    /** 银行处理失败 */
    TF("TF", "BANK_FAIL"),
    /** 银企异常 */
    TE("TE", "ERROR");

    private final String value;
    private final String bankStatus;

    ElecStatementStatusEnum(String value, String bankStatus) {
        this.value = value;
        this.bankStatus = bankStatus;
    }

    public String getValue() {
        return value;
    }

    /**
     * 网关返回的对账状态对应的银行状态值，无对应时为null
     */
    public static String getValueByBankStatus(String bankStatus) {
        for (ElecStatementStatusEnum status : values()) {
            // The match is exact and case-sensitive: "BANK_FAIL" gives "TF", while null or
            // unlisted text gives null.
            if (status.bankStatus != null && status.bankStatus.equals(bankStatus)) {
                return status.value;
            }
        }
        return null;
    }
}
