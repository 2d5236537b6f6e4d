// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

/**
 * Stand-in of the platform's kd.bos.extplugin.PluginProxy (not the platform itself): the
 * implementations of the type registered through java.util.ServiceLoader replace the default; with
 * none registered, the default runs.
 */
public class PluginProxy<T> {
    private final T defaultPlugin;
    private final Class<T> type;

    private PluginProxy(T defaultPlugin, Class<T> type) {
        this.defaultPlugin = defaultPlugin;
        this.type = type;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object predicate) {
        return new PluginProxy<>(defaultPlugin, type);
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<T> plugins = new ArrayList<>();
        ServiceLoader.load(type).forEach(plugins::add);
        if (plugins.isEmpty()) {
            plugins.add(defaultPlugin);
        }
        List<R> results = new ArrayList<>(plugins.size());
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
