package kd.tmc.fbp.common.helper;

import kd.bos.host.Settings;

/** Treasury base library stand-in: the bank-enterprise app's parameters, from the host settings. */
public class BeiParameterHelper {

    public static boolean getAppBoolParameter(Long orgId, String name) {
        return TmcParameterHelper.isTrue(Settings.get(name));
    }

    /** Whether business bills are committed to the bank directly (parameter bei001). */
    public static boolean isBizBillCommitBe(Long orgId) {
        return getAppBoolParameter(orgId, "bei001");
    }
}
