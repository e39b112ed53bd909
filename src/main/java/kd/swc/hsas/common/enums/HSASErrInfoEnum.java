package kd.swc.hsas.common.enums;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;

/**
 * 薪资核算错误信息：错误码与提示信息
 */
public enum HSASErrInfoEnum {
    PAYROLL_GROUP_ERROR_OF_SALARY_INFO_MUST_INPUTTED("HSAS_PAYROLLGRP_001",
        "第%s行分录，发放工资条时，“工资条规格”和“人员工资条校验视图”不能为空。", "HSASErrInfoEnum_0"),
    PAYROLL_GROUP_ERROR_OF_SCENE_DISABLE("HSAS_PAYROLLGRP_002", "第%s行分录，薪资核算场景已禁用。", "HSASErrInfoEnum_1"),
    PAYROLL_GROUP_ERROR_OF_CAL_LIST_VIEW_DISABLE("HSAS_PAYROLLGRP_003", "第%s行分录，薪资核算列表视图已禁用。", "HSASErrInfoEnum_2"),
    PAYROLL_GROUP_ERROR_OF_SALARY_SLIP_VIEW_DISABLE("HSAS_PAYROLLGRP_004", "第%s行分录，人员工资条校验视图已禁用。", "HSASErrInfoEnum_3"),
    PAYROLL_GROUP_ERROR_OF_SUM_CAS_VIEW_DISABLE("HSAS_PAYROLLGRP_005", "工资条汇总方案“%s”已禁用。", "HSASErrInfoEnum_4");

    private final String errCode;

    private final String msg;

    private final String resId;

    HSASErrInfoEnum(String errCode, String msg, String resId) {
        this.errCode = errCode;
        this.msg = msg;
        this.resId = resId;
    }

    public String getErrCode() {
        return errCode;
    }

    /**
     * 提示信息，按参数填充
     */
    public String getMsg(Object... args) {
        String text = ResManager.loadKDString(msg, resId, "swc-hsas-common");
        return args == null || args.length == 0 ? text : String.format(Locale.ROOT, text, args);
    }
}
