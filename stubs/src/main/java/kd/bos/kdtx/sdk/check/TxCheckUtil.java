package kd.bos.kdtx.sdk.check;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Host platform stand-in: the business ids that an open distributed transaction holds. */
public class TxCheckUtil {
    private static final Set<String> LOCKED = ConcurrentHashMap.newKeySet();

    public static void lock(Collection<String> ids) {
        LOCKED.addAll(ids);
    }

    public static void unlock(Collection<String> ids) {
        LOCKED.removeAll(ids);
    }

    public static List<String> getLocked(Collection<String> ids) {
        List<String> locked = new ArrayList<>();
        for (String id : ids) {
            if (LOCKED.contains(id)) {
                locked.add(id);
            }
        }
        return locked;
    }
}
