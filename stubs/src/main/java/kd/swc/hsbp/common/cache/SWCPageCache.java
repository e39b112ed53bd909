// Stand-in for the platform layer: the cache of one open form's page, held in memory (the host's Case.PAGES, which a
// case file may fill before the run).
package kd.swc.hsbp.common.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.host.Case;

public class SWCPageCache {

    private final Map<String, Object> values;

    public SWCPageCache(IFormView view) {
        synchronized (Case.PAGES) {
            this.values = Case.PAGES.computeIfAbsent(view.getPageId(), key -> new HashMap<>());
        }
    }

    public <T> T get(String key, Class<T> type) {
        return SWCAppCache.as(values.get(key), type);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }
}
