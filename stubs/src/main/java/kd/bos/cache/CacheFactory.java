// Stand-in for the host platform: the factory of the host's caches, all in memory here.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, LocalMemoryCache> localCaches = new HashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** The local memory cache of one region of an account, made on first use. */
    public synchronized LocalMemoryCache $getLocalMemoryCache(String accountId, String region) {
        return localCaches.computeIfAbsent(accountId + "/" + region, key -> new LocalMemoryCache());
    }
}
