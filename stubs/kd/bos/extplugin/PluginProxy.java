/*
 * Stand-in for the host platform's PluginProxy: calls an extension point's implementations. No
 * extensions are installed here, so the standard implementation answers.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final T defaultPlugin;

    private PluginProxy(T defaultPlugin) {
        this.defaultPlugin = defaultPlugin;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPoint, Object filter) {
        return new PluginProxy<>(defaultPlugin);
    }

    /** The answers of the installed extensions, or of the standard implementation when there are none. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> answers = new ArrayList<>();
        answers.add(call.apply(defaultPlugin));
        return answers;
    }
}
