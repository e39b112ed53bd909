/*
 * Creates and updates person change records in hsas_personchange. newPersonChange builds an
 * unsaved record from a salary file and leaves saving to the caller. abandonPersonChange sets the
 * given status and the current user on every change that matches each bizDataId and cycle pair,
 * with one query and one update per pair.
 */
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
     * 薪资档案在变动日期的一条新人员变动：档案、人员、组织及薪资核算组取自档案
     */
    public static DynamicObject newPersonChange(long salaryFileId, DynamicObject salaryFile, Object changeDate) {
        DynamicObject change = new SWCDataServiceHelper("hsas_personchange").generateEmptyDynamicObject();
        change.set("salaryfile", salaryFileId);
        // person, org and payrollgroup are copied as the file's references, so the file object
        // must have been loaded with those fields.
        change.set("person", salaryFile.get("person"));
        change.set("org", salaryFile.get("org"));
        change.set("payrollgroup", salaryFile.get("payrollgroup"));
        change.set("changedate", changeDate);
        return change;
    }

    /**
     * 废弃业务数据关联的异动：每项给出业务数据id（bizDataId）及是否循环（cycle，1为循环），关联的异动置为给出的状态
     */
    public void abandonPersonChange(String status, List<Map<String, Object>> personChangeList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_personchange");
        long userId = RequestContext.get().getCurrUserId();
        for (Map<String, Object> personChange : personChangeList) {
            QFilter filter = new QFilter("bizdata", "=", personChange.get("bizDataId"));
            filter.and("cycle", "=", personChange.get("cycle"));
            // Only status and modifier are loaded, since only they are changed.
            DynamicObject[] changes = helper.query("status,modifier", new QFilter[] {filter});
            for (DynamicObject change : changes) {
                change.set("status", status);
                change.set("modifier", userId);
            }
            helper.update(changes);
        }
    }
}
