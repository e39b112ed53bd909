/*
 * Turns the current user's organisation permission on the payroll group entity into one of two
 * results: no restriction, or a set of values taken from the payroll groups of the permitted
 * organisations. Both public methods share one private lookup and differ only in whether group ids
 * or country ids are collected.
 */
package kd.swc.hsas.business.file;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 薪资档案权限帮助类：按权限项取当前用户可用的薪资核算组及其国家/地区；null 表示不受限
 */
public final class SalaryFilePermissionHelper {

    private static final String APP_ID = "/UHMBBGZQ65X";

    private SalaryFilePermissionHelper() {
    }

    public static Set<Long> getPayRollGroupIdsByPermissionId(String permItemId) {
        return getPermPayrollGroupValues("id");
    }

    public static Set<Long> getCountrySetByPermItem(String permItemId) {
        return getPermPayrollGroupValues("country.id");
    }

    /** 有权组织下的薪资核算组的字段值；全部组织有权时不受限，返回 null */
    private static Set<Long> getPermPayrollGroupValues(String field) {
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(APP_ID, "hsas_payrollgrp");
        // A null return means unrestricted, so callers must check for null before using the set as
        // a filter.
        if (permOrgs.hasAllOrgPerm()) {
            return null;
        }
        // Country is loaded along with id so the same query serves both fields; groups that share
        // a country add that id once.
        DynamicObject[] payrollGroups = new SWCDataServiceHelper("hsas_payrollgrp").query("id,country",
            new QFilter[] {new QFilter("org.id", "in", permOrgs.getHasPermOrgs())});
        Set<Long> result = new HashSet<>(16);
        for (DynamicObject payrollGroup : payrollGroups) {
            result.add(payrollGroup.getLong(field));
        }
        return result;
    }
}
