package kd.bos.host.service.cas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.host.Conversions;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * Cash management stand-in: the push-and-save ("pushandsave") of receipt details to claim notices
 * (cas_claimcenterbill), unclaimed and unaudited; the notice's save writes its number back to the
 * detail (claimnoticebillno).
 */
public class ClaimNoticePushAndSaveService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] details) throws KDException {
        DynamicObject[] notices = Conversions.push("bei_transdetail_cas", "cas_claimcenterbill", details);
        for (int i = 0; i < notices.length; i++) {
            notices[i].set("billno", "CN-" + notices[i].getPkValue());
            notices[i].set("billstatus", "A");
            notices[i].set("claimstatus", "1");
            details[i].set("claimnoticebillno", notices[i].getString("billno"));
        }
        SaveServiceHelper.save(notices);
        SaveServiceHelper.save(details);
    }
}
