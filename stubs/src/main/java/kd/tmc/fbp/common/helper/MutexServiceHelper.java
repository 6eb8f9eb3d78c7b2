package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;

/**
 * Treasury base library stand-in: mutexes on data, held in process and keyed by entity, operation
 * and id. A request succeeds only while no one holds the key (requests are not re-entrant).
 */
public class MutexServiceHelper {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    public static boolean request(String id, String entity, String opKey) {
        return HELD.add(key(id, entity, opKey));
    }

    /** Same as request: the lock lasts until released. */
    public static boolean requestWithLostTime(String id, String entity, String opKey) {
        return request(id, entity, opKey);
    }

    public static void release(String id, String entity, String opKey) {
        HELD.remove(key(id, entity, opKey));
    }

    /** Requests each id; the map tells which ones were got. */
    public static Map<String, Boolean> batchRequest(List<String> ids, String entity, String opKey) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String id : ids) {
            result.put(id, request(id, entity, opKey));
        }
        return result;
    }

    public static void batchRelease(List<String> ids, String entity, String opKey) {
        for (String id : ids) {
            release(id, entity, opKey);
        }
    }

    /** The ids that were got; an error for each record whose id was not. */
    public static List<String> getRequestResultList(DynamicObject[] dataEntities, List<OperateErrorInfo> errors,
                                                    Map<String, Boolean> request) {
        List<String> ids = new ArrayList<>();
        for (DynamicObject data : dataEntities) {
            ids.add(String.valueOf(data.getPkValue()));
        }
        return getRequestResultList(ids, errors, request);
    }

    public static List<String> getRequestResultList(List<String> ids, List<OperateErrorInfo> errors,
                                                    Map<String, Boolean> request) {
        List<String> got = new ArrayList<>();
        for (String id : ids) {
            if (Boolean.TRUE.equals(request.get(id))) {
                got.add(id);
            } else {
                errors.add(new OperateErrorInfo("数据正在被其他操作处理，请稍后再试。", ErrorLevel.Error, Long.valueOf(id)));
            }
        }
        return got;
    }

    private static String key(String id, String entity, String opKey) {
        return entity + "|" + opKey + "|" + id;
    }
}
