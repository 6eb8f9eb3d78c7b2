/*
 * Calls the bank service's matchElecBalance with TRUE for each selected bill in order; the
 * selector loads the bank type number, period, statement number, feedback fields and match result.
 */
package kd.tmc.bei.business.opservice.elec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class ElecBalanceStateMatchService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> lst = new ArrayList<>();
        lst.add("banktype.number");
        lst.add("period");
        lst.add("stateno");
        lst.add("feedbackstate");
        lst.add("bankreturnmsg");
        lst.add("feedbackperson");
        lst.add("feedbacktime");
        lst.add("matchresult");
        return lst;
    }

    public void process(DynamicObject[] dataEntities) throws KDException{
        // The first exception ends the loop, so earlier bills stay processed and later ones are
        // skipped; the operation is marked failed with the stack trace, and the exception is not
        // rethrown.
        try {
            for (DynamicObject elecBalanceBill : dataEntities) {
                EBServiceFacadeFactory.getBankService().matchElecBalance(elecBalanceBill, Boolean.TRUE);
            }
        } catch (Exception exception) {
            operationResult.setSuccess(false);
            operationResult.setMessage(ExceptionUtils.getExceptionStackTraceMessage(exception));
        }
    }
}
