/*
 * Stand-in for the maker's ThreadLocalManager library class: a per-thread map of resources bound
 * under a key.
 */
package org.evdevia.util.aop;

import java.util.HashMap;
import java.util.Map;

public final class ThreadLocalManager {

    private static final ThreadLocal<Map<Object, Object>> RESOURCES = ThreadLocal.withInitial(HashMap::new);

    private ThreadLocalManager() {
    }

    public static void bindResource(Object key, Object value) {
        RESOURCES.get().put(key, value);
    }

    public static Object unbindResource(Object key) {
        Map<Object, Object> map = RESOURCES.get();
        Object ret = map.remove(key);
        if (map.isEmpty())
            RESOURCES.remove();
        return ret;
    }

    /**
     * Returns null when nothing is bound under the key on this thread.
     */
    public static Object getBoundResource(Object key) {
        return RESOURCES.get().get(key);
    }
}
