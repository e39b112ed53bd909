/*
 * Save operation plugin for payroll calculation tasks: before the save runs, it widens the set of
 * fields the framework loads for each task (group and scene with their versions, calculation rule
 * and version with their bsed/bsled fields, period, dates, id and status), then registers
 * CalPayrollTaskSaveValidator so those fields are present on the entities it receives.
 */
package kd.swc.hsas.opplugin.web.guide;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.guide.CalPayrollTaskSaveValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * Description:计算任务保存操作插件
 *
 */
public class CalPayrollTaskSaveOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The list belongs to the event, so adding to it changes what gets loaded; dotted keys
        // such as payrollgroupv.bsed load one property of the referenced object.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("payrollgroup.id");
        fieldKeys.add("payrollgroupv.id");
        fieldKeys.add("payrollgroupv.bsed");
        fieldKeys.add("payrollgroupv.bsled");
        fieldKeys.add("payrollscene.id");
        fieldKeys.add("payrollscenev.id");
        fieldKeys.add("payrollscenev.callistrule.id");
        fieldKeys.add("calrule.id");
        fieldKeys.add("periodtype.id");
        fieldKeys.add("callistview.id");
        fieldKeys.add("period");
        fieldKeys.add("calrulev.id");
        fieldKeys.add("calrulev.bsed");
        fieldKeys.add("calrulev.bsled");
        fieldKeys.add("STARTDATE");
        fieldKeys.add("ENDDATE");
        fieldKeys.add("id");
        fieldKeys.add("taskstatus");
    }


    /**
     * The only validator added here, so any save check on these tasks comes from it.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CalPayrollTaskSaveValidator());
    }
}
