package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

/** Treasury base library stand-in: common constants. */
public class Constants {
    public static final BigDecimal ZERO = BigDecimal.ZERO;
}
