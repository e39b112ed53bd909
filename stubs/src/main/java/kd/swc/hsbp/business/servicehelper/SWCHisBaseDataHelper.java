// Stand-in for the platform layer: helpers of the history-versioned base data, on the host's in-memory store.
package kd.swc.hsbp.business.servicehelper;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;

public final class SWCHisBaseDataHelper {

    private SWCHisBaseDataHelper() {
    }

    /**
     * Copies the values of one entity onto another, all but its id and the keys left out; when keys to copy are
     * given, only those.
     */
    public static void transferDynamicObject(DynamicObject source, DynamicObject target, Set<String> excludeKeys,
            Set<String> includeKeys) {
        for (Map.Entry<String, Object> value : source.getValues().entrySet()) {
            String key = value.getKey();
            if ("id".equals(key) || (excludeKeys != null && excludeKeys.contains(key))
                    || (includeKeys != null && !includeKeys.contains(key))) {
                continue;
            }
            Object copied = value.getValue();
            if (copied instanceof DynamicObject) {
                copied = Store.copy((DynamicObject) copied);
            } else if (copied instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) copied).getDynamicObjectType());
                for (DynamicObject row : (DynamicObjectCollection) copied) {
                    DynamicObject newRow = Store.copy(row);
                    newRow.setPkValue(null);
                    rows.add(newRow);
                }
                copied = rows;
            }
            target.set(key, copied);
        }
    }

    /** Every property that the stored entities of the entity hold, comma-separated. */
    public static String getSelectProperties(String entityName) {
        Set<String> properties = new LinkedHashSet<>();
        properties.add("id");
        for (DynamicObject obj : Store.query(entityName)) {
            properties.addAll(obj.getValues().keySet());
        }
        return String.join(",", properties);
    }
}
