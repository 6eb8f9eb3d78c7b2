/*
 * getName returns the entity code, for example fca_transupbill for UP_BILL.
 */
package kd.tmc.bei.common.enums;

/**
 * 自动勾对的资金集中单据：名称为单据的实体编码
 */
public enum AutoMatchBillEnum {
    /** 上划任务单 */
    UP_BILL("fca_transupbill"),
    /** 下拨任务单 */
    DOWN_BILL("fca_transdownbill");

    private final String name;

    AutoMatchBillEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
