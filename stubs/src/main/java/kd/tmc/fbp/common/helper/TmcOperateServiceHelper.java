package kd.tmc.fbp.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Treasury base library stand-in: runs an operation through the host. execOperate throws a
 * KDBizException whose message is the operation's error messages (one per line) when it failed;
 * execOperateWithoutThrow returns the result as it is.
 */
public class TmcOperateServiceHelper {

    public static OperationResult execOperate(String opKey, String entity, Object[] ids, OperateOption option) {
        return execOperate(opKey, entity, ids, option, true);
    }

    public static OperationResult execOperate(String opKey, String entity, DynamicObject[] dataEntities,
                                              OperateOption option) {
        return execOperate(opKey, entity, dataEntities, option, true);
    }

    /** Runs the operation; a failure throws only when {@code throwOnFail}. */
    public static OperationResult execOperate(String opKey, String entity, Object[] data, OperateOption option,
                                              boolean throwOnFail) {
        OperationResult result = data instanceof DynamicObject[]
                ? OperationServiceHelper.executeOperate(opKey, entity, (DynamicObject[]) data, option)
                : OperationServiceHelper.executeOperate(opKey, entity, data, option);
        if (throwOnFail && !result.isSuccess()) {
            throw new KDBizException(errorMessage(result));
        }
        return result;
    }

    public static OperationResult execOperateWithoutThrow(String opKey, String entity, Object[] ids,
                                                          OperateOption option) {
        return execOperate(opKey, entity, ids, option, false);
    }

    private static String errorMessage(OperationResult result) {
        Set<String> messages = new LinkedHashSet<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        if (messages.isEmpty()) {
            messages.add(result.getMessage());
        }
        return String.join("\n", messages);
    }
}
