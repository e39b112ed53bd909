// Stand-in for the platform layer: the data service of one entity, on the host's in-memory store.
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public void deleteByFilter(QFilter[] filters) {
        Store.delete(entityName, filters);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return Store.query(entityName, filters).toArray(new DynamicObject[0]);
    }
}
