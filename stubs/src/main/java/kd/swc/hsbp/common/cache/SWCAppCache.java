// Stand-in for the platform layer: the application caches, one per region, held in memory.
package kd.swc.hsbp.common.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SWCAppCache implements ISWCAppCache {

    private static final Map<String, SWCAppCache> CACHES = new ConcurrentHashMap<>();

    private final Map<String, Object> values = new HashMap<>();

    private SWCAppCache() {
    }

    public static ISWCAppCache get(String region) {
        return CACHES.computeIfAbsent(String.valueOf(region), key -> new SWCAppCache());
    }

    /** Empties every region, for a new run. */
    public static void clear() {
        CACHES.clear();
    }

    @Override
    public synchronized <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    @Override
    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }
}
