// Stand-in for the platform layer: the application caches, in memory (the host's Case.CACHE, which a case may fill).
package kd.swc.hsbp.common.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Case;

public final class SWCAppCache implements ISWCAppCache {

    private final String name;

    private SWCAppCache(String name) {
        this.name = name;
    }

    public static ISWCAppCache get(String name) {
        return new SWCAppCache(name);
    }

    private Map<String, Object> values() {
        synchronized (Case.CACHE) {
            return Case.CACHE.computeIfAbsent(name, key -> new LinkedHashMap<>());
        }
    }

    @Override
    public void put(String key, Object value) {
        values().put(key, value);
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return type.cast(values().get(key));
    }

    @Override
    public void remove(String key) {
        values().remove(key);
    }
}
