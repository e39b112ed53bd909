// Stand-in for the platform layer: a cache of values by key.
package kd.swc.hsbp.common.cache;

public interface ISWCAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
