package kd.tmc.fbp.common.enums;

/** Treasury base library stand-in: success or failure of a step (opstatus). */
public enum SucessFailStateEnum {
    SUCCESS("S"),
    FAILED("F");

    private final String value;

    SucessFailStateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
