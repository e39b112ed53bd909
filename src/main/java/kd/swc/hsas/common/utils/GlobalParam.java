/*
 * Stores named values in one shared application cache, keyed by the current request's trace id
 * plus the name, so a call under trace t1 with name x reads and writes only the key t1#x.
 */
package kd.swc.hsas.common.utils;

import kd.bos.context.RequestContext;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 一次请求（如一次导入的各批数据）共用的参数，存于应用缓存，按请求的trace id分开
 */
public final class GlobalParam {

    private static final String CACHE_NAME = "hsas_globalparam";

    private GlobalParam() {
    }

    private static String key(String name) {
        return RequestContext.get().getTraceId() + '#' + name;
    }

    public static Object get(String name) {
        ISWCAppCache cache = SWCAppCache.get(CACHE_NAME);
        return cache.get(key(name), Object.class);
    }

    public static void set(String name, Object value) {
        ISWCAppCache cache = SWCAppCache.get(CACHE_NAME);
        cache.put(key(name), value);
    }
}
