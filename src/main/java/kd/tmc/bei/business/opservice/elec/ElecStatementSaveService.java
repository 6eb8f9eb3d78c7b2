/*
 * Save operation that stamps each bill's billtype with the name of its own entity type;
 * getSelector adds billtype to the base selector so the field is loaded and can be written.
 */
package kd.tmc.bei.business.opservice.elec;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class ElecStatementSaveService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billtype");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {

        for (DynamicObject data : dynamicObjects) {
            data.set("billtype", data.getDynamicObjectType().getName());
        }
    }
}
