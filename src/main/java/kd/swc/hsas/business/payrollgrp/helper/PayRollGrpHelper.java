/*
 * Filters id sets by status, with one query per call. The first method keeps payroll group ids
 * whose status is "C"; the second keeps ids in any given entity whose enable field is "0". Each
 * result holds only ids that were given and matched, so an empty result means none matched.
 */
package kd.swc.hsas.business.payrollgrp.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资核算组帮助类
 */
public final class PayRollGrpHelper {

    private PayRollGrpHelper() {
    }

    /**
     * 查询已审核的薪资核算组id
     */
    public static List<Long> queryAuditPayrollGrpIdList(Set<Long> payRollGrpIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter filter = new QFilter("id", "in", payRollGrpIds).and("status", "=", "C");
        // Sized to the input, since the result is a subset of it.
        List<Long> ids = new ArrayList<>(payRollGrpIds.size());
        for (DynamicObject payRollGrp : helper.query("id", filter.toArray())) {
            ids.add(payRollGrp.getLong("id"));
        }
        return ids;
    }

    /**
     * 查询给定基础资料中已禁用的id
     */
    public static Set<Long> queryInValidEntityIds(String entityName, Set<Long> ids) {
        Set<Long> invalidIds = new HashSet<>(16);
        // Returns an empty set without querying when no id is given.
        if (ids.isEmpty()) {
            return invalidIds;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        QFilter filter = new QFilter("id", "in", ids).and("enable", "=", "0");
        for (DynamicObject obj : helper.query("id", filter.toArray())) {
            invalidIds.add(obj.getLong("id"));
        }
        return invalidIds;
    }
}
