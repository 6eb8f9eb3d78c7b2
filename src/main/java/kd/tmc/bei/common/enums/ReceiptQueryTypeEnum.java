/*
 * Two query rules, read through getName as the lowercase strings "dap" and "relation".
 */
package kd.tmc.bei.common.enums;

/**
 * 电子回单联查方案中查询链路的查询规则（queryrule）
 */
public enum ReceiptQueryTypeEnum {
    /** 按DAP关系联查 */
    DAP("dap"),
    /** 按单据关联字段联查 */
    RELATION("relation");

    private final String name;

    ReceiptQueryTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
