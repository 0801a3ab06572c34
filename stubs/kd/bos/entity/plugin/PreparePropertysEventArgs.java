/*
 * Stand-in for the host platform's PreparePropertysEventArgs: the fields a plug-in asks the host
 * to load. The in-memory store always loads whole bills, so the list is only kept.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
