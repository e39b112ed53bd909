package kd.swc.hsas.business.attbizdata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 考勤业务数据列表辅助类
 */
public class AttBizDataListHelper {

    /**
     * The employment records (hsas_depemp) that meet the employee filters and the permission filters, with their
     * person and admin org.
     */
    public DynamicObject[] getDepEmp(List<QFilter> employeeFilterList, List<QFilter> permFilterList) {
        // A copy is made so the caller's list is not extended. Every filter in the array must
        // hold.
        List<QFilter> filters = new ArrayList<>(employeeFilterList);
        filters.addAll(permFilterList);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_depemp");
        return helper.query("id,number,employee,person,person.name,adminorg", filters.toArray(new QFilter[0]));
    }
}
