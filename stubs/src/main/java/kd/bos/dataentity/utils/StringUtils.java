package kd.bos.dataentity.utils;

import java.util.Objects;

/** Host platform stand-in: null-safe string checks. */
public class StringUtils {
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(Object text) {
        return text == null || text.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object text) {
        return !isBlank(text);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return Objects.equals(a == null ? null : a.toString(), b == null ? null : b.toString());
    }

    public static String trimToNull(String text) {
        return isBlank(text) ? null : text.trim();
    }

    public static String join(Object[] items, String separator) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            out.append(i == 0 ? "" : separator).append(items[i]);
        }
        return out.toString();
    }
}
