/*
 * Runs automatic matching on a batch of intelligent receipt or payment details, choosing the side
 * from the first element's entity type.
 */
package kd.tmc.bei.business.opservice.detail;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.bei.business.task.recpayintel.IntelRecPayAutoMatchTaskHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 智能收付款流水自动匹配：智能收款按收款、智能付款按付款执行智能匹配规则
 */
public class RecPayAutoMatchService extends AbstractTmcBizOppService {
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Only the first element is inspected, so the whole batch is treated as one type. Any
        // entity other than bei_intelrec is matched as payments.
        String type = "bei_intelrec".equals(dataEntities[0].getDataEntityType().getName()) ? "rec" : "pay";
        IntelRecPayAutoMatchTaskHelper.autoMatch(dataEntities, type);
    }
}
