package kd.swc.hsas.business.personchange;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 人员异动（hsas_personchange）的处理
 */
public class PersonChangeService {

    /**
     * 废弃业务数据关联的异动：每项给出业务数据id（bizDataId）及是否循环（cycle，1为循环），关联的异动置为给出的状态
     */
    public void abandonPersonChange(String status, List<Map<String, Object>> personChangeList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_personchange");
        long userId = RequestContext.get().getCurrUserId();
        for (Map<String, Object> personChange : personChangeList) {
            QFilter filter = new QFilter("bizdata", "=", personChange.get("bizDataId"));
            filter.and("cycle", "=", personChange.get("cycle"));
            DynamicObject[] changes = helper.query("status,modifier", new QFilter[] {filter});
            for (DynamicObject change : changes) {
                change.set("status", status);
                change.set("modifier", userId);
            }
            helper.update(changes);
        }
    }
}
