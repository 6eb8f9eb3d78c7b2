package kd.tmc.fbp.common.helper;

import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

/** Treasury base library stand-in: small business helpers. */
public class TmcBusinessBaseHelper {

    /** The ids joined with commas, for an SQL IN list. */
    public static String idListToString(List<Long> ids) {
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    public static String toBase64String(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
