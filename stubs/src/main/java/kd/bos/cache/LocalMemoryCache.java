// Stand-in for the host platform: a cache held in the memory of this process.
package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;

public class LocalMemoryCache {

    private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public void clear() {
        values.clear();
    }
}
