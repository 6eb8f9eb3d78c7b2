/*
 * Source bill types, where each constant carries the entity code of a bill. getValue returns that
 * code so it can be used directly as an entity name in loads and queries. BankTransBillHelper, for
 * example, uses it for the agent pay, transfer up and transfer down bills.
 */
package kd.tmc.bei.common.enums;

/**
 * 源单类型：值为单据的实体编码
 */
public enum SourceBillTypeEnum {
    /** 付款单 */
    PAYBILL("cas_paybill"),
    /** 同名转账付款单 */
    PAYBILL_SYNONYM("cas_paybill_synonym"),
    /** 现金付款单 */
    PAYBILL_CASH("cas_paybill_cash"),
    /** 数字人民币付款单 */
    PAYBILL_DCEP("cas_paybill_dcep"),
    /** 收款单 */
    RECBILL("cas_recbill"),
    /** 内部金融收款单 */
    RECBILLIFM("cas_recbill_ifm"),
    /** 批量委托付款单 */
    AGENTPAYBILL("cas_agentpaybill"),
    /** 转账申请单 */
    TRANSFERBILL("cas_transferapply"),
    /** 兑换单 */
    EXCHANGEBILL("cas_exchangebill"),
    /** 下拨任务单 */
    TRANSDOWNBILL("fca_transdownbill"),
    /** 上划任务单 */
    TRANSUPBILL("fca_transupbill"),
    /** 转账处理单 */
    TRANSHANDLEBILL("ifm_transhandlebill"),
    /** 凭证 */
    VOUCHER("gl_voucher");

    private final String value;

    SourceBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
