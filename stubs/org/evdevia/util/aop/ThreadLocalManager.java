/*
 * Stand-in for the maker's ThreadLocalManager library class: a per-thread map of resources bound
 * under a key.
 */
package org.evdevia.util.aop;

import java.util.HashMap;
import java.util.Map;

public final class ThreadLocalManager {

    private static final ThreadLocal<Map<Object, Object>> RESOURCES = new ThreadLocal<Map<Object, Object>>();

    private ThreadLocalManager() {
    }

    public static void bindResource(Object key, Object value) {
        Map<Object, Object> map = RESOURCES.get();
        if (map == null)
            RESOURCES.set(map = new HashMap<Object, Object>());
        map.put(key, value);
    }

    public static Object unbindResource(Object key) {
        Map<Object, Object> map = RESOURCES.get();
        if (map == null)
            return null;
        Object ret = map.remove(key);
        if (map.isEmpty())
            RESOURCES.remove();
        return ret;
    }

    /**
     * Returns null when nothing is bound under the key on this thread.
     */
    public static Object getBoundResource(Object key) {
        Map<Object, Object> map = RESOURCES.get();
        return map == null ? null : map.get(key);
    }
}
