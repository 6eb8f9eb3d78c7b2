/*
 * Two execution ways are defined; SyncTransDetailByMQTask registers its tasks with the schedule
 * value.
 */
package kd.tmc.bei.common.enums;

/**
 * 查询任务的执行方式（executeway）
 */
public enum ExecuteWayEnum {
    /** 调度执行 */
    SCHEDULE("schedule"),
    /** 手工执行 */
    HAND("hand");

    private final String value;

    ExecuteWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
