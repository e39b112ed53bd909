// Stand-in for the platform layer: the application caches, one per region, held in memory (the host's Case.CACHE,
// which a case file may fill before the run).
package kd.swc.hsbp.common.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import com.alibaba.fastjson.JSON;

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
            return as(values().get(key), type);
        }
    }

    /** A held value as the type asked for: a collection as that kind of collection, JSON text as that type. */
    static <T> T as(Object value, Class<T> type) {
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        if (value instanceof Collection && type.isAssignableFrom(LinkedHashSet.class)) {
            return type.cast(new LinkedHashSet<>((Collection<?>) value));
        }
        if (value instanceof Collection && type.isAssignableFrom(ArrayList.class)) {
            return type.cast(new ArrayList<>((Collection<?>) value));
        }
        if (value instanceof String) {
            return JSON.parseObject((String) value, type);
        }
        return type.cast(value);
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
