/*
 * Entries expire lazily: get removes an entry and returns null once its deadline has passed.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Host platform stand-in: a shared cache (one map in process; entries expire after their time). */
public class DistributeSessionlessCache {
    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    public void put(String key, Object value) {
        values.put(key, new Object[]{value, Long.MAX_VALUE});
    }

    public void put(String key, Object value, int timeoutMillis) {
        values.put(key, new Object[]{value, System.currentTimeMillis() + timeoutMillis});
    }

    public Object get(String key) {
        Object[] entry = values.get(key);
        if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
            values.remove(key);
            return null;
        }
        return entry[0];
    }

    public void remove(String key) {
        values.remove(key);
    }
}
