// Stand-in for the platform layer: keeps a calculation task's status in step with its calculation persons; the task
// stands at the calculation state of its least advanced person.
package kd.swc.hsbp.business.cal.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.enums.CalStateEnum;

public final class PayrollTaskHelper {

    private PayrollTaskHelper() {
    }

    public static void updateCalPayRollTaskStatus(Long calTaskId) {
        DynamicObject task = Store.find("hsas_calpayrolltask", calTaskId);
        List<DynamicObject> persons = Store.query("hsas_calperson", new QFilter("caltask.id", "=", calTaskId));
        if (task == null || persons.isEmpty()) {
            return;
        }
        CalStateEnum least = null;
        for (DynamicObject person : persons) {
            for (CalStateEnum state : CalStateEnum.values()) {
                if (state.getCode().equals(person.getString("calstatus")) && (least == null || state.ordinal() < least.ordinal())) {
                    least = state;
                }
            }
        }
        if (least != null) {
            task.set("calstatus", least.getCode());
            Store.save(task);
        }
    }
}
