/*
 * SyncTransDetailByMQTask uses the detail value both to register its task and to find unfinished
 * requests.
 */
package kd.tmc.bei.common.enums;

/**
 * 查询任务（bei_querytask）的查询类型
 */
public enum QueryTypeEnum {
    /** 余额查询 */
    BALANCE("balance"),
    /** 交易明细查询 */
    DETAIL("detail");

    private final String value;

    QueryTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
