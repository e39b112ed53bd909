/*
 * Builds a new map from payroll scene field keys to localized messages, shown when the basic data
 * selected for that field fails the approval or enable check. Its keys match the field keys that
 * SWCPayRollSceneService returns.
 */
package kd.swc.hsas.business.payrollscene.errorinfo;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 薪资核算场景字段校验的提示信息
 */
public final class PayRollSceneErrorInfo {

    private PayRollSceneErrorInfo() {
    }

    /**
     * 字段标识 - 该字段的基础资料在审批中或已停用时的提示
     */
    public static Map<String, String> getErrMsgMap() {
        Map<String, String> errMsgMap = new HashMap<>(4);
        errMsgMap.put("calrule", ResManager.loadKDString("“计算规则”在审批中或已禁用，请重新选择。", "PayRollSceneErrorInfo_0", "swc-hsas-business"));
        errMsgMap.put("periodtype", ResManager.loadKDString("“期间类型”在审批中或已禁用，请重新选择。", "PayRollSceneErrorInfo_1", "swc-hsas-business"));
        errMsgMap.put("salaryslipview", ResManager.loadKDString("“人员工资条校验视图”在审批中或已禁用，请重新选择。", "PayRollSceneErrorInfo_2", "swc-hsas-business"));
        return errMsgMap;
    }
}
