/*
 * Each direction pairs a one-letter code, D or C, with its display name; no lookup from code to
 * constant is provided.
 */
package kd.tmc.bei.common.enums;

/**
 * 借贷方向：电子对账单明细的借贷标志
 */
public enum BalanceDirectionEnum {
    DEBIT("D", "借"),
    CREDIT("C", "贷");

    private final String value;
    private final String name;

    BalanceDirectionEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
