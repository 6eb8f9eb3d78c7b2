package kd.tmc.fbp.common.enums;

/** Treasury base library stand-in: the enable flag of base data (enable). */
public enum BaseEnableEnum {
    ENABLE("1");

    private final String value;

    BaseEnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
