/*
 * Scheduled task that runs the "checkerror" operation on bei_missingreord. The task's parameters
 * are passed as option variables, and a single new empty object of that entity is the only record
 * submitted.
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

/**
 * <p> 差错处理定时任务
 * 需要传入参数：schedule_cycle bankaccountnumber issetbankinterface
 */
public class BalanceCheckErrorTask extends AbstractTask {

    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        OperateOption operateOption = OperateOption.create();
        // schedule_cycle is required: if it is absent, calling toString on null throws
        // NullPointerException.
        operateOption.setVariableValue("schedule_cycle", map.get("schedule_cycle").toString());
        Object bankaccountnumber = map.get("bankaccountnumber");
        // bankaccountnumber is passed on only when it is non-empty, so the operation can treat its
        // absence as "all accounts".
        if (EmptyUtil.isNoEmpty(bankaccountnumber)) {
            operateOption.setVariableValue("bankaccountnumber", bankaccountnumber.toString());
        }
        Object issetbankinterface = map.get("issetbankinterface");
        if (Objects.nonNull(issetbankinterface)) {
            String inter = issetbankinterface.toString();
            // 布尔参数转换为 "1"/"0"
            if (Boolean.TRUE.toString().equals(inter)) {
                operateOption.setVariableValue("issetbankinterface", "1");
            } else if (Boolean.FALSE.toString().equals(inter)) {
                operateOption.setVariableValue("issetbankinterface", "0");
            }
        }
        TmcOperateServiceHelper.execOperate("checkerror", "bei_missingreord", new DynamicObject[]{TmcDataServiceHelper.newDynamicObject("bei_missingreord")}, operateOption);

    }

}
