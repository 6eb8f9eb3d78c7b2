package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Host platform stand-in: customer extensions of an extension point; none is installed here. */
public class PluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    /**
     * Both arguments are ignored here, so no extension ever runs; the platform loads the
     * extensions registered for the point.
     */
    public static <T> PluginProxy<T> create(Class<T> type, String extensionPoint) {
        return new PluginProxy<>();
    }

    /** Calls each installed extension; returns their results (none here). */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
