// Stand-in for the platform layer: the cache of one open form's page, held in memory.
package kd.swc.hsbp.common.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class SWCPageCache {

    private static final Map<String, Map<String, Object>> PAGES = new HashMap<>();

    private final Map<String, Object> values;

    public SWCPageCache(IFormView view) {
        synchronized (PAGES) {
            this.values = PAGES.computeIfAbsent(view.getPageId(), key -> new HashMap<>());
        }
    }

    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }
}
