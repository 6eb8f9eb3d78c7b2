package kd.tmc.fbp.common.enums;

/** Treasury base library stand-in: the pay state of a bill sent to the bank; the value is the code. */
public enum BeBillStatusEnum {
    /** 准备提交 */
    OP,
    /** 已提交银行 */
    OS,
    /** 银行处理中 */
    BP,
    /** 交易未确认 */
    NC,
    /** 部分成功 */
    PS,
    /** 交易成功 */
    TS,
    /** 交易失败 */
    TF,
    /** 提交失败 */
    SF,
    /** 银企异常 */
    OF;

    public String getValue() {
        return name();
    }
}
