package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/** Treasury base library stand-in: bank account helpers. */
public class TmcAccountHelper {

    /** The id of the org that created the bank account; 0 when there is no account or org. */
    public static Long getCreateOrgByBankAcct(DynamicObject bankAcct) {
        DynamicObject org = bankAcct == null ? null : bankAcct.getDynamicObject("createorg");
        return org == null ? 0L : org.getLong("id");
    }
}
