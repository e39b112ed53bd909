/*
 * Error codes paired with message templates whose %s placeholders take the caller's arguments,
 * such as an entry row number or a scheme name.
 */
package kd.swc.hsas.common.enums;

import java.util.Locale;

/**
 * 薪酬核算的错误信息
 */
public enum HSASErrInfoEnum {
    COMMON_SYSTEM_ERROR("hsas.common.systemerror", "%s"),
    PAYROLL_GROUP_ERROR_OF_SALARY_INFO_MUST_INPUTTED("hsas.payrollgrp.salaryinfo",
        "第%s行分录，发放工资条时，“工资条规格”和“人员工资条校验视图”不能为空。"),
    PAYROLL_GROUP_ERROR_OF_SCENE_DISABLE("hsas.payrollgrp.scenedisable", "第%s行分录，薪资核算场景已禁用。"),
    PAYROLL_GROUP_ERROR_OF_CAL_LIST_VIEW_DISABLE("hsas.payrollgrp.callistviewdisable", "第%s行分录，薪资核算列表视图已禁用。"),
    PAYROLL_GROUP_ERROR_OF_SALARY_SLIP_VIEW_DISABLE("hsas.payrollgrp.salaryslipviewdisable", "第%s行分录，人员工资条校验视图已禁用。"),
    PAYROLL_GROUP_ERROR_OF_SUM_CAS_VIEW_DISABLE("hsas.payrollgrp.sumviewdisable", "工资条汇总方案“%s”已禁用。");

    private final String errCode;

    private final String msg;

    HSASErrInfoEnum(String errCode, String msg) {
        this.errCode = errCode;
        this.msg = msg;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getMsg(Object... args) {
        // The template is formatted with Locale.ROOT. Passing fewer arguments than placeholders
        // throws MissingFormatArgumentException, and extra arguments are ignored.
        return String.format(Locale.ROOT, msg, args);
    }
}
