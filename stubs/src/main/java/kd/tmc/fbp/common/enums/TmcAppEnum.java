package kd.tmc.fbp.common.enums;

/** Treasury base library stand-in: the treasury applications by id. */
public enum TmcAppEnum {
    /** 银企互联 */
    BEI("bei"),
    /** 出纳 */
    CAS("cas");

    private final String id;

    TmcAppEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
