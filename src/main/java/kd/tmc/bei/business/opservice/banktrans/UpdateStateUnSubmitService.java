/*
 * Undoes a submit of pay-status update bills. process resets the updating flag with 0 and clears
 * the confirming user, time and text on every entry, reversing what UpdateStateSubmitService
 * wrote.
 */
package kd.tmc.bei.business.opservice.banktrans;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.tmc.bei.common.helper.PayStateUpdateHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class UpdateStateUnSubmitService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        // Loads the entry confirmation fields that process clears.
        List<String> selector = super.getSelector();
        selector.add("sourcetype");
        selector.add("sourcebillid");
        selector.add("entrys");
        //操作人确认人信息
        selector.add("entrys.confirmuser");
        selector.add("entrys.confirmtime");
        selector.add("entrys.confirmcontent");
        selector.add("entrys.e_sourcebillid");//来源单据id
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        //恢复状态为否，清空数据
        PayStateUpdateHelper.setIsUpdatingStatus(dataEntities, "0");
        for (DynamicObject dataEntity : dataEntities) {
            //操作人确认人日期信息
            DynamicObjectCollection currEntries = dataEntity.getDynamicObjectCollection("entrys");
            for (DynamicObject currEntrie : currEntries) {
                currEntrie.set("confirmuser", null);
                currEntrie.set("confirmtime", null);
                currEntrie.set("confirmcontent", null);
            }
        }
    }
}
