/*
 * Runnable that runs one named operation on the given entities with the given option, then logs
 * the result's message, the whole result and its success flag, each tagged with sourceData. The
 * result is only logged and is not handed back to the caller.
 */
package kd.tmc.bei.business.opservice.detail;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

public class SyncMatchBillTask implements Runnable {
    private static final Log logger = LogFactory.getLog(SyncMatchBillTask.class);

    private String operationKey;
    private String entityNumber;
    private DynamicObject[] dataEntities;
    private OperateOption option;
    private String sourceData;

    public SyncMatchBillTask(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                 OperateOption option, String sourceData) {
        this.operationKey = operationKey;
        this.entityNumber = entityNumber;
        this.dataEntities = dataEntities;
        this.option = option;
        this.sourceData = sourceData;
    }

    public void run() {
        // Runs on whatever thread executes the task; any failure is seen only through these log
        // lines.
        OperationResult operationResult = TmcOperateServiceHelper.execOperate(operationKey, entityNumber, dataEntities, option);
        logger.info("{}进行匹配后的结果：{}", sourceData, operationResult.getMessage());
        logger.info("{}进行匹配后的完整结果：{}", sourceData, operationResult);
        logger.info("{}进行匹配后的操作标识：{}", sourceData, operationResult.isSuccess());
    }
}
