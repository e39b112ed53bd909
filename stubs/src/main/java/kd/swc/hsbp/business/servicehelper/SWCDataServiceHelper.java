// Stand-in for the platform layer: the data service of one entity, on the host's in-memory store.
package kd.swc.hsbp.business.servicehelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Serves one entity's data from the host's in-memory store, so every query, load, save and delete
 * here goes to Store. In this stub the selectFields and orderBy arguments are ignored: results
 * hold the whole stored objects, in the order Store.query gives them. The platform helper loads
 * only the selected fields and sorts by orderBy.
 */
public class SWCDataServiceHelper {

    private String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return Store.newObject(entityName);
    }

    /** The object of the given id, as stored, or a new one holding just that id. */
    public DynamicObject generateDynamicObject(Object pk, String selectFields) {
        DynamicObject found = Store.find(entityName, pk);
        if (found == null) {
            found = Store.newObject(entityName);
            found.setPkValue(pk);
        }
        return found;
    }

    /** A new empty collection of the entry's rows; the parent keeps its own rows until the caller sets it. */
    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject parent, String entryName) {
        return new DynamicObjectCollection(parent.getDynamicObjectCollection(entryName).getDynamicObjectType());
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query(null, filters);
    }

    public DynamicObject[] query(Object[] pks) {
        return loadDynamicObjectArray(pks);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return Store.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return query(selectFields, filters);
    }

    public DynamicObject queryOne(Object pk) {
        return Store.find(entityName, pk);
    }

    public DynamicObject queryOne(QFilter[] filters) {
        return queryOne(null, filters);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return queryOne(pk);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> found = Store.query(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return query(null, new QFilter[] {new QFilter("id", "in", pks)});
    }

    public DynamicObject loadSingle(Object pk) {
        return queryOne(pk);
    }

    /** Flat rows keyed by the select text. */
    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return Store.project(Store.query(entityName, filters), selectFields, filters);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    public boolean isExists(QFilter[] filters) {
        return !Store.query(entityName, filters).isEmpty();
    }

    public Object[] save(DynamicObject[] objs) {
        Store.save(objs);
        return Arrays.stream(objs).map(DynamicObject::getPkValue).toArray();
    }

    public Object save(DynamicObject obj) {
        return save(new DynamicObject[] {obj})[0];
    }

    public Object[] save(Collection<DynamicObject> objs) {
        return save(objs.toArray(new DynamicObject[0]));
    }

    public void update(DynamicObject[] objs) {
        Store.save(objs);
    }

    public void update(Collection<DynamicObject> objs) {
        Store.save(objs.toArray(new DynamicObject[0]));
    }

    public void updateOne(DynamicObject obj) {
        Store.save(obj);
    }

    public void deleteByFilter(QFilter[] filters) {
        Store.delete(entityName, filters);
    }

    public void delete(Object[] pks) {
        Store.delete(entityName, Arrays.asList(pks));
    }
}
