/*
 * Passes the selected records and the shared operationResult to
 * ElecBalanceStateAccServiceHelper.excuteToAqapService with the key prefix op_balancestate_sync_.
 * The selector first adds currency, period and accountbank so the helper can read those fields.
 */
package kd.tmc.bei.business.opservice.elec;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.bei.business.helper.ElecBalanceStateAccServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class  ElecBalanceStateAccSyncService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector=super.getSelector();
        selector.add("currency");
        selector.add("period");
        selector.add("accountbank");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        ElecBalanceStateAccServiceHelper.excuteToAqapService(dataEntities,operationResult, "op_balancestate_sync_");
    }
}
