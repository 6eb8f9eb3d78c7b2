package kd.bos.host.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * Source applications' stand-in: the bit-back operations the bank bills run on their source bills
 * (cas_paybill and ifm_transhandlebill "bitback", fca_transupbill, fca_transdownbill and
 * cas_agentpaybill "beibitback"). The source bill records the bit-back flag and opinion handed in as
 * the operation variables isbitback and bitbackopinion.
 */
public class SourceBillBitBackService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject bill : dataEntities) {
            bill.set("isbitback", "1".equals(getOperationVariable().get("isbitback")));
            bill.set("bitbackopinion", getOperationVariable().get("bitbackopinion"));
        }
        SaveServiceHelper.save(dataEntities);
    }
}
