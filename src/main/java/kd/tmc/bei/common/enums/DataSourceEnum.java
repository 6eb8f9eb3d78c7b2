/*
 * Each constant holds the lowercase string stored in datasource; there is no lookup from a stored
 * string back to a constant.
 */
package kd.tmc.bei.common.enums;

/**
 * 数据来源（datasource）：交易明细、余额、电子回单等数据从哪里来
 */
public enum DataSourceEnum {
    /** 银企下载 */
    FROMBANK("frombank"),
    /** 引入 */
    IMPORT("import"),
    /** 电子回单生成 */
    RECEIPTGEN("receiptgen"),
    /** 影像识别 */
    FROMIMG("fromimg"),
    /** 内部金融 */
    FROMIFM("fromifm"),
    /** 交易明细生成（余额） */
    DETAILGEN("detailgen");

    private final String value;

    DataSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
