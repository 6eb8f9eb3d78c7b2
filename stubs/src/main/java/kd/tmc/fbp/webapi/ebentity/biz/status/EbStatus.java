package kd.tmc.fbp.webapi.ebentity.biz.status;

/** Treasury base library stand-in: a payment's status at the bank, as the gateway names it. */
public enum EbStatus {
    BANK_SUCCESS,
    BANK_FAIL;

    /** The status as the gateway writes it in a body: the constant's name. */
    public String getName() {
        return name();
    }
}
