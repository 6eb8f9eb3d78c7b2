/*
 * Passes the ids of all selected entities in one call to RecPayRuleMatchUtil.matchAndSave and does
 * nothing else.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.sdk.tmc.bei.util.RecPayRuleMatchUtil;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class RecPayRuleMatchService extends AbstractTmcBizOppService {
    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        RecPayRuleMatchUtil.matchAndSave(Arrays.stream(dynamicObjects).map(d -> d.getLong("id")).toArray());
    }
}
