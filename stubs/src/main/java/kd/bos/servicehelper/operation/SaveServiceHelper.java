// Stand-in for the host platform: stores entities in the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        Store.save(dataEntities);
        Object[] ids = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            ids[i] = dataEntities[i].getPkValue();
        }
        return ids;
    }

    public static void update(DynamicObject[] dataEntities) {
        Store.save(dataEntities);
    }
}
