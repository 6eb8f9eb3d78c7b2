/*
 * Maps a bank transfer bill to the entity code of its upstream task bill, using the bill's own
 * entity name.
 */
package kd.tmc.bei.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.bei.common.enums.SourceBillTypeEnum;

/**
 * 银行上划/下拨单
 */
public class BankTransBillHelper {

    /**
     * 银行转账单的上游单据实体：银行上划单来自上划任务单，银行下拨单来自下拨任务单，银行代发单来自批量委托付款单
     */
    public static String getTransBillEntity(DynamicObject bankTransBill) {
        String entityName = bankTransBill.getDataEntityType().getName();
        if ("bei_bankagentpay".equals(entityName)) {
            return SourceBillTypeEnum.AGENTPAYBILL.getValue();
        }
        // Any entity other than bei_bankagentpay and bei_banktransupbill falls through to the
        // transfer down bill.
        return "bei_banktransupbill".equals(entityName)
                ? SourceBillTypeEnum.TRANSUPBILL.getValue() : SourceBillTypeEnum.TRANSDOWNBILL.getValue();
    }
}
