package kd.tmc.fbp.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Treasury base library stand-in: bill numbers by a plain code rule. The number is the entity
 * number without its app prefix, upper-cased, a dash and a running number of six digits, e.g.
 * ELECSTATEMENT-000012 for bei_elecstatement. The running number of each entity goes on from the
 * highest one stored in its billno and from those handed out in this process.
 */
public class CodeRuleHelper {
    private static final Map<String, Long> LAST = new ConcurrentHashMap<>();

    public static synchronized String generateNumber(String entity, DynamicObject data, String orgId, String ruleId) {
        String prefix = entity.substring(entity.indexOf('_') + 1).toUpperCase() + "-";
        long last = LAST.getOrDefault(entity, 0L);
        for (DynamicObject row : QueryServiceHelper.query(entity, "billno",
                new QFilter("billno", "like", prefix + "%").toArray())) {
            String suffix = row.getString("billno").substring(prefix.length());
            if (suffix.matches("\\d+")) {
                last = Math.max(last, Long.parseLong(suffix));
            }
        }
        LAST.put(entity, last + 1);
        return prefix + String.format("%06d", last + 1);
    }
}
