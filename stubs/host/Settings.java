/*
 * Host stand-in: reads the settings that ship with the main code (plugins.json on the class
 * path): which plug-ins and validators serve each bill's operations.
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Settings {
    private static JSONObject root;

    private Settings() {
    }

    /** The settings object at the given path of keys, or an empty one. */
    public static synchronized JSONObject get(String... keys) {
        if (root == null) {
            try (InputStream in = Settings.class.getResourceAsStream("/plugins.json")) {
                root = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("plugins.json", e);
            }
        }
        JSONObject node = root;
        for (String key : keys) {
            node = node.containsKey(key) ? node.getJSONObject(key) : new JSONObject();
        }
        return node;
    }

    /** New instances of the classes that the named list holds. */
    public static <T> List<T> instances(JSONObject node, String key) {
        List<T> list = new ArrayList<>();
        JSONArray names = node.getJSONArray(key);
        for (int i = 0; names != null && i < names.size(); i++) {
            try {
                @SuppressWarnings("unchecked")
                T obj = (T) Class.forName(names.getString(i)).getDeclaredConstructor().newInstance();
                list.add(obj);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(names.getString(i), e);
            }
        }
        return list;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
