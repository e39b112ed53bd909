// Stand-in for the platform layer: the application caches, one per region, held in memory (the host's Case.CACHE,
// which a case file may fill before the run).
package kd.swc.hsbp.common.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Case;

public final class SWCAppCache implements ISWCAppCache {

    private final String region;

    private SWCAppCache(String region) {
        this.region = region;
    }

    public static ISWCAppCache get(String region) {
        return new SWCAppCache(String.valueOf(region));
    }

    private Map<String, Object> values() {
        return Case.CACHE.computeIfAbsent(region, key -> new LinkedHashMap<>());
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        synchronized (Case.CACHE) {
            return type.cast(values().get(key));
        }
    }

    @Override
    public void put(String key, Object value) {
        synchronized (Case.CACHE) {
            values().put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        synchronized (Case.CACHE) {
            values().remove(key);
        }
    }
}
