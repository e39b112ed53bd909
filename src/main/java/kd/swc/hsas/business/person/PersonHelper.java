/*
 * Sets one field to the same value on listed records across several entities. For each entity key
 * it loads those ids with that field, gives every loaded row the value and saves them in one
 * update per entity. Entities whose id list is null or empty are skipped without a query.
 */
package kd.swc.hsas.business.person;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 计薪人员帮助类
 */
public final class PersonHelper {

    private PersonHelper() {
    }

    /**
     * 将各实体中指定的人员数据的字段更新为同一值
     *
     * @param multiEntityPkIds key：实体标识，value：数据id
     * @param field 字段
     * @param value 值
     */
    public static void personListOperation(Map<String, List<Long>> multiEntityPkIds, String field, Object value) {
        for (Map.Entry<String, List<Long>> entry : multiEntityPkIds.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            SWCDataServiceHelper helper = new SWCDataServiceHelper(entry.getKey());
            DynamicObject[] datas = helper.query("id," + field, new QFilter[] {new QFilter("id", "in", entry.getValue())});
            for (DynamicObject data : datas) {
                data.set(field, value);
            }
            helper.update(datas);
        }
    }
}
