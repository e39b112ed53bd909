/*
 * Checks a payroll scene's calculation rule, period type and payslip view references. For each
 * filled field it loads the referenced record's status and enable values, and collects the field
 * key when status is "B" or enable is "0". Unset fields (id 0) and records not found are skipped.
 * The returned keys match those in the PayRollSceneErrorInfo map.
 */
package kd.swc.hsas.business.payrollscene.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资核算场景服务
 */
public class SWCPayRollSceneService {

    /**
     * 需校验的基础资料字段及其实体
     */
    private static final String[][] BASE_DATA_FIELDS = {{"calrule", "hsas_calrule"}, {"periodtype", "hsbs_periodtype"},
        {"salaryslipview", "hsbs_salaryslipview"}};

    public static SWCPayRollSceneService createInstance() {
        return new SWCPayRollSceneService();
    }

    /**
     * 所选基础资料在审批中（已提交）或已停用的字段
     */
    public List<String> checkFieldsAuditAndEnable(DynamicObject payrollScene) {
        List<String> errFields = new ArrayList<>(BASE_DATA_FIELDS.length);
        for (String[] field : BASE_DATA_FIELDS) {
            long id = payrollScene.getLong(field[0] + ".id");
            if (id == 0L) {
                continue;
            }
            DynamicObject baseData = new SWCDataServiceHelper(field[1]).queryOne("status,enable", id);
            if (baseData != null && ("B".equals(baseData.getString("status")) || "0".equals(baseData.getString("enable")))) {
                errFields.add(field[0]);
            }
        }
        return errFields;
    }
}
