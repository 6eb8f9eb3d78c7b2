/*
 * Declares a workbench operation that runs over the selected primary keys of an entity, takes an
 * OperationResult and OperateOption, and reports success as a boolean.
 */
package kd.tmc.bei.business.service.factory;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public interface IWorkBenchService {

    boolean execute(Object[] selectedPks, String entity, OperationResult result, OperateOption option,
                    String target, String way);
}
