package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Host platform stand-in: follows the conversion links (host_botplink) between bills. */
public class BFTrackerServiceHelper {
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        return follow("source", "target", entityNumber, billIds);
    }

    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        return follow("target", "source", entityNumber, billIds);
    }

    private static Map<String, HashSet<Long>> follow(String from, String to, String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> found = new HashMap<>();
        QFilter filter = new QFilter(from + "entity", "=", entityNumber).and(from + "id", "in", Arrays.asList(billIds));
        for (DynamicObject link : QueryServiceHelper.query("host_botplink", to + "entity," + to + "id", filter.toArray())) {
            found.computeIfAbsent(link.getString(to + "entity"), k -> new HashSet<>()).add(link.getLong(to + "id"));
        }
        return found;
    }
}
