/*
 * Triggers the eleccheck operation once, on a single new bei_missingreord object, passing the
 * schedule parameters as option variables instead of loading records.
 */
package kd.tmc.bei.business.task;

import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ElecReceiptCheckTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        OperateOption operateOption = OperateOption.create();
        // schedule_cycle is required: a null map or a missing key throws NullPointerException
        // here.
        operateOption.setVariableValue("schedule_cycle",paramMap.get("schedule_cycle").toString());
        Object bankaccountnumber = paramMap.get("bankaccountnumber");
        if (EmptyUtil.isNoEmpty(bankaccountnumber)){
            operateOption.setVariableValue("bankaccountnumber", bankaccountnumber.toString());
        }
        // Text "true" becomes "1" and "false" becomes "0"; the match is case-sensitive, so values
        // such as "TRUE" set no variable.
        Object issetbankinterface = paramMap.get("issetbankinterface");
        if (Objects.nonNull(issetbankinterface)){
            String inter = issetbankinterface.toString();
            if (Boolean.TRUE.toString().equals(inter)){
                operateOption.setVariableValue("issetbankinterface", "1");
            } else if (Boolean.FALSE.toString().equals(inter)){
                operateOption.setVariableValue("issetbankinterface", "0");
            }
        }
        // A freshly created object is passed so that the operation has one entity to run on; the
        // account selection travels in the option.
        TmcOperateServiceHelper.execOperate("eleccheck", "bei_missingreord", new DynamicObject[]{TmcDataServiceHelper.newDynamicObject("bei_missingreord")}, operateOption);
    }
}
