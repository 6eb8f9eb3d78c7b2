package kd.bos.kdtx.common;

import java.util.HashMap;

/** Host platform stand-in: the named values handed to the branches of a distributed transaction. */
public class CommonParam extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }
}
