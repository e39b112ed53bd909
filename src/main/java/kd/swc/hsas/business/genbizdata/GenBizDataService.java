/*
 * Loads the requested calculation persons with their org and business-data generation status. It
 * then keeps only those whose org passes a permission check for the current user on the given
 * item, making one check call per loaded person.
 */
package kd.swc.hsas.business.genbizdata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 人力业务数据生成
 */
public class GenBizDataService {

    /**
     * 核算人员及其业务数据生成状态，限当前用户在其组织有该权限项的
     */
    public List<DynamicObject> getCalPersonObjs(List<Long> calPersonIds, String permItemId) {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject[] calPersons = new SWCDataServiceHelper("hsas_calperson").query("id,org,bizdatagenstatus",
                new QFilter[] {new QFilter("id", "in", calPersonIds)});
        List<DynamicObject> result = new ArrayList<>(calPersons.length);
        for (DynamicObject calPerson : calPersons) {
            // Only a result of exactly 1 admits the row; ids that match no person are simply
            // absent from the result.
            if (PermissionServiceHelper.checkPermission(userId, calPerson.getLong("org.id"), "hsas", "hsas_calperson", permItemId) == 1) {
                result.add(calPerson);
            }
        }
        return result;
    }
}
