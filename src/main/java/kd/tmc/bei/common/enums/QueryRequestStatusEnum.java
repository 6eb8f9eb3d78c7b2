/*
 * Statuses run from "0" to "3". The MQ task publishes only NOSTART requests, and the consumers
 * move a request through QUERYING to SUCCESS or FAILED.
 */
package kd.tmc.bei.common.enums;

/**
 * 查询请求（bei_queryrequest）的状态
 */
public enum QueryRequestStatusEnum {
    NOSTART("0", "未开始"),
    QUERYING("1", "查询中"),
    SUCCESS("2", "查询成功"),
    FAILED("3", "查询失败");

    private final String value;
    private final String name;

    QueryRequestStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * 按状态值取枚举，未知的值为null
     */
    public static QueryRequestStatusEnum getByValue(String value) {
        // Returns the matching constant, for example "2" gives SUCCESS; an unknown value or null
        // gives null.
        for (QueryRequestStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }
}
