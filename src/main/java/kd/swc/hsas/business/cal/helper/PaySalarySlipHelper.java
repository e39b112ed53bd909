/*
 * Reads the release-salary-slip setting of calculation tasks and maps each task id to its enum
 * value.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.ReleaseSalarySlipEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 发放工资条
 */
public class PaySalarySlipHelper {

    private PaySalarySlipHelper() {
    }

    /**
     * 计算任务的【发放工资条】设置，按任务id；a task without a known setting has no key.
     */
    public static Map<Long, ReleaseSalarySlipEnum> getReleaseSalarySlip(List<Long> calTaskIds) {
        DynamicObject[] tasks = new SWCDataServiceHelper("hsas_calpayrolltask").query("id,releasesalaryslip",
                new QFilter[] {new QFilter("id", "in", calTaskIds)});
        // Keys come only from tasks that were found, so ids with no task are absent as well.
        Map<Long, ReleaseSalarySlipEnum> result = new HashMap<>(tasks.length);
        for (DynamicObject task : tasks) {
            // The stored code is resolved through getByCode. A null result leaves the task out
            // rather than mapping it to null, so a missing key may mean a missing task or an
            // unknown code.
            ReleaseSalarySlipEnum setting = ReleaseSalarySlipEnum.getByCode(task.getString("releasesalaryslip"));
            if (setting != null) {
                result.put(task.getLong("id"), setting);
            }
        }
        return result;
    }
}
