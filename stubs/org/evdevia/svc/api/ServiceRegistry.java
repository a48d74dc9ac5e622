/*
 * Stand-in for the host's ServiceRegistry: services that the host puts in under a key, looked up by
 * key and type.
 */
package org.evdevia.svc.api;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceRegistry {

    private final Map<String, Object> services = new ConcurrentHashMap<String, Object>();

    public void registerService(String key, Object service) {
        services.put(key, service);
    }

    /**
     * Empty when nothing of that type is registered under the key.
     */
    public <T> Optional<T> getService(String key, Class<T> type) {
        return Optional.ofNullable(services.get(key)).filter(type::isInstance).map(type::cast);
    }
}
