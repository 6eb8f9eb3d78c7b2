package kd.tmc.bei.common.constants;

/**
 * 预置单据类型的id
 */
public class BillTypeConstants {
    /** 付款单-同名转账 */
    public static final long PAYBILL_SYN = 1001L;
    /** 付款单-现金付款 */
    public static final long PAYBILL_CASH = 1002L;
}
