// Stand-in for the host platform: a cache held in the memory of this process.
package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;

public class LocalMemoryCache {

    private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();

    public void clear() {
        values.clear();
    }
}
