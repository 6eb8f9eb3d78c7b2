/*
 * Builds a parameter map from the operation variables and the selected records' bank account
 * numbers. It then runs QueryElecBalanceAccTask directly, on the calling thread and in the current
 * request context, and waits for it to finish.
 */
package kd.tmc.bei.business.opservice.elec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.bei.business.task.QueryElecBalanceAccTask;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ElecBalanceStateAccQueryScheduleService extends AbstractTmcBizOppService {
    
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
    	
    	Map<String, Object> parmMap = new HashMap<>(8);
        // The operation variables are copied first, so a variable named bankaccountnumber is
        // replaced when the selected records supply account numbers.
        for (Map.Entry<String, String> entry: this.operationVariable.entrySet()) {
            parmMap.put(entry.getKey(), entry.getValue());
        }
        // Joins the account number of every selected record with commas, so records holding 6222
        // and 6223 give "6222,6223"; the key is set only when the joined text passes
        // EmptyUtil.isNoEmpty.
        String bankaccountnumber = Arrays.stream(dataEntities).map(account -> account.getString("bankaccountnumber")).collect(Collectors.joining(","));//获得原来的银行账号信息
        if (EmptyUtil.isNoEmpty(bankaccountnumber)) {
            parmMap.put("bankaccountnumber", bankaccountnumber);
        }
        new QueryElecBalanceAccTask().execute(RequestContext.get(), parmMap);
    }
}
