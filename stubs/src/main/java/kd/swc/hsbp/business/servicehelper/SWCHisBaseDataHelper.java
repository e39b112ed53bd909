// Stand-in for the platform layer: helpers of the history-versioned base data, on the host's in-memory store.
package kd.swc.hsbp.business.servicehelper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class SWCHisBaseDataHelper {

    private SWCHisBaseDataHelper() {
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
