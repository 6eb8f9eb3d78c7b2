package kd.tmc.fbp.common.enums;

/** Treasury base library stand-in: the business type a detail is matched to (biztype of the match rules). */
public enum MatchBizTypeEnum {
    PAY("pay"),
    REC("rec"),
    AGENTPAY("agentpay"),
    TRANSUP("transup"),
    TRANSDOWN("transdown"),
    TRANSHANDLE("transhandle");

    private final String value;

    MatchBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
