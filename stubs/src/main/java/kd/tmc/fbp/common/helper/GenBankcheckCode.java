package kd.tmc.fbp.common.helper;

import java.util.UUID;

/** Treasury base library stand-in: generates bank check flags (对账标识码). */
public class GenBankcheckCode {

    /** A new unique flag: 32 hex digits. */
    public static String genCode() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
