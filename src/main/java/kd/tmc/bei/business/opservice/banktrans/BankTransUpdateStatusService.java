/*
 * Updates the status of bank transfer instructions. After the inherited update runs, it recomputes
 * each bill's successful count and amount from its entries. getSelector adds the fields the update
 * reads and writes, including recamount. afterProcess first defers to the parent. It then sums the
 * entries whose status is TS into actamount and actcount on each bill, and saves all bills in one
 * call.
 */
package kd.tmc.bei.business.opservice.banktrans;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.opservice.bankpay.AbstractUpdateOpService;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;

/**
* 银行转账指令更新状态处理类
* 
*/
public class BankTransUpdateStatusService extends AbstractUpdateOpService {

    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        selectors.add("id");
        selectors.add("billstatus");
        selectors.add("company");
        selectors.add("billno");
        selectors.add("currency");
        selectors.add("accountbank");
        selectors.add("actcount");
        selectors.add("actamount");
        selectors.add("exchangerate");
        selectors.add("sourcebillid");
        selectors.add("serialnumber");
        selectors.add("paystate");
        selectors.add("status");
        selectors.add("transamt");
        selectors.add("recamount");
        selectors.add("bankreturnmsg");
        selectors.add("sourceentryid");
        selectors.add("bizdate");
        selectors.add("isbitback");
        selectors.add("bankcheckflag");
        selectors.add("submittime");
        selectors.add("entrys");
        selectors.add("subacct");
        selectors.add("bankcheckflag");
        selectors.add("isupdatingstatus");
        selectors.add("isupdatestate");
        selectors.add("amount");
        return selectors;
    }
    
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // Runs before the totals, so they reflect whatever entry statuses the parent's processing
        // leaves.
        super.afterProcess(dataEntities);
        // 转账成功的笔数，金额
        for (DynamicObject dataEntity : dataEntities) {
            // The totals start again for each bill and ignore any earlier actamount or actcount.
            BigDecimal actPayAmount = BigDecimal.ZERO;
            int actPayCount = 0;
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entrys");
            for (DynamicObject row : entrys) {
                // Only rows whose status equals the TS value count. A null status fails the check.
                // For example, entries TS 100, TF 50 and TS 30 give actamount 130 and actcount 2.
                if (BeBillStatusEnum.TS.getValue().equals(row.get("status"))) {
                    // A TS entry with a null amount would make add() throw; agent-pay entries carry recamount.
                    BigDecimal amount = row.getBigDecimal(row.containsProperty("recamount") ? "recamount" : "transamt");
                    actPayAmount = actPayAmount.add(amount);
                    actPayCount++;
                }
            }
            // A bill with no TS entries, or with no entries at all, gets 0 and 0.
            dataEntity.set("actamount", actPayAmount);
            dataEntity.set("actcount", actPayCount);
        }
        // Saves all bills once, after every bill's totals are set.
        SaveServiceHelper.save(dataEntities);
    }
  
}
