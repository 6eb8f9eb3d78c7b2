/*
 * Runs bill operations through the platform operation service in two ways. One passes bill objects
 * straight through and lets exceptions escape. The other takes ids and turns any thrown exception
 * into a failed result, so callers only ever inspect the returned result.
 */
package kd.tmc.bei.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 执行单据操作
 */
public class OperateServiceHelper {

    private static final Log logger = LogFactory.getLog(OperateServiceHelper.class);

    /**
     * 执行单据操作，失败信息在操作结果中
     */
    public static OperationResult execOperate(String operationKey, String entityName, DynamicObject[] dataEntities,
                                              OperateOption option) {
        // Errors reported by the operation stay inside the returned result; exceptions thrown by
        // the service are not caught here.
        return OperationServiceHelper.executeOperate(operationKey, entityName, dataEntities, option);
    }

    /**
     * 按id执行单据操作，操作抛出的异常也转为失败的操作结果，不再抛出
     */
    public static OperationResult execOperateWithoutThrow(String operationKey, String entityName, Object[] ids,
                                                          OperateOption option) {
        try {
            return OperationServiceHelper.executeOperate(operationKey, entityName, ids, option);
        } catch (Exception e) {
            logger.error("执行操作" + operationKey + "失败：" + entityName, e);
            // The substitute result is marked failed and carries the exception message both as its
            // message and as one Error-level entry for the entity. Callers that read only the
            // error infos still see it.
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            // String.valueOf turns a null message into the text null instead of passing null on.
            result.addErrorInfo(new OperateErrorInfo(String.valueOf(e.getMessage()), ErrorLevel.Error, null, entityName));
            return result;
        }
    }
}
