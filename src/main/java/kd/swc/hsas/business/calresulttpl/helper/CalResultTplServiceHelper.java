/*
 * Reads and saves calculation result templates around their default flag. One method finds other
 * default templates that share payroll groups with a given template, and the other writes back
 * templates the caller has changed.
 */
package kd.swc.hsas.business.calresulttpl.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 算薪结果模板服务
 *
 */
public class CalResultTplServiceHelper {

    /**
     * One helper per instance, bound to hsas_calresulttpl and shared by both methods.
     */
    private final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresulttpl");

    /**
     * 获取与给定薪资核算组共用、且为默认的其他算薪结果模板
     *
     * @param payRollGroupIds 薪资核算组id
     * @param calResultTplId 当前算薪结果模板id，不在结果内
     * @return 算薪结果模板（薪资核算组、是否为默认）
     */
    public DynamicObject[] getCalResultTplIsDefaultInfo(List<Long> payRollGroupIds, Long calResultTplId) {
        // A template matches when any of its selected payroll groups is in the list, it is marked
        // default with "1", and its id differs from the current one.
        QFilter filter = new QFilter("payrollgroups.fbasedataid_id", "in", payRollGroupIds);
        filter.and(new QFilter("isdefault", "=", "1"));
        filter.and(new QFilter("id", "!=", calResultTplId));
        return helper.query("id,payrollgroups,isdefault", new QFilter[] {filter});
    }

    /**
     * 保存算薪结果模板的是否为默认
     *
     * @param calResultTpls 算薪结果模板
     */
    public void updateCalResultDefaultInfo(DynamicObject[] calResultTpls) {
        // Writes the objects as passed, with no reload or check.
        helper.update(calResultTpls);
    }
}
