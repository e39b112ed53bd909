/*
 * Validates payroll tasks on save while they are still in the created or uncalculated state. With
 * the allmodify option, only the calc rule version is checked. Otherwise the service checks a set
 * of referenced fields, and an attendance period must exist when the scene version enables
 * attendance. Failures add fatal messages and record the failed check in the isSaveErrorMark
 * option variable.
 */
package kd.swc.hsas.opplugin.validator.guide;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 薪资任务保存校验
 */
public class CalPayrollTaskSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        String operateKey = getOperateKey();
        // Operation keys other than "save" pass with no check at all.
        if ("save".equals(operateKey)) {
            // 初始化PayRollTaskService
            PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
            // These field paths are handed to the service check in the full-save branch.
            List<String> orderFieldList = Arrays.asList("payrollgroup.id", "payrollgroupv.id", "payrollscene.id", "calrule.id", "periodtype.id",
                    "callistrule.id");
            OperateOption operateOption = this.getOption();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject taskDyObj = dataEntity.getDataEntity();
                String taskStatus = taskDyObj.getString("taskstatus");
                // Tasks in any other state are skipped, so saving them raises nothing here.
                if (!CalPayrollTaskStateEnum.CREATE.getCode().equals(taskStatus) && !CalPayrollTaskStateEnum.UNCAL.getCode().equals(taskStatus)){
                    continue;
                }
                // 保存字段校验错误信息map
                Map<String, String> fieldErrMsgWhenSaveMap = PayRollTaskService.getFieldErrMsgWhenSaveMap(false);
                // 存在allmodify参数时只校验核算规则版本
                if (operateOption.tryGetVariableValue("allmodify", new RefObject(Boolean.FALSE.toString()))) {
                    // A true result means the rule-version check failed against the task's end
                    // date.
                    if (payRollTaskService.verifyCalRuleV(taskDyObj, taskDyObj.getDate("ENDDATE"))) {
                        // isSaveErrorMark is one option variable shared by the whole batch, so a
                        // later failing task overwrites an earlier task's mark.
                        operateOption.setVariableValue("isSaveErrorMark", "calrulev");
                        String errMsg = fieldErrMsgWhenSaveMap.get("partmodify");
                        // With no message mapped, the mark is still set but no error is added.
                        if (errMsg != null) {
                            this.addFatalErrorMessage(dataEntity, errMsg);
                        }
                    }
                } else {
                    // 校验字段有效性、数据准确性、数据关联性和数据是否已被删除
                    Map<String, String> errFieldMap = payRollTaskService.checkFieldsBeforeSaveDataAndGetErrMap(dataEntity.getDataEntity(), orderFieldList);
                    // A null "SaveErrorField" means the service found no failing field.
                    if (errFieldMap.get("SaveErrorField") != null) {
                        operateOption.setVariableValue("isSaveErrorMark", errFieldMap.get("isSaveErrorMark"));
                        String errMsg = fieldErrMsgWhenSaveMap.get(errFieldMap.get("SaveErrorField"));
                        if (errMsg != null) {
                            this.addFatalErrorMessage(dataEntity, errMsg);
                        }
                    }
                    // 启用考勤时，获取对应的考勤期间，为空则报错
                    DynamicObject payrollSceneVInfo = taskDyObj.getDynamicObject("payrollscenev");
                    // The attendance check runs even after a field failure, so one task can
                    // receive two fatal messages.
                    if (payrollSceneVInfo.getBoolean("isenableatt")) {
                        DynamicObject calPeriodObj = payRollTaskService.getAttDateRange(payrollSceneVInfo, taskDyObj.getDynamicObject("period"),
                                payrollSceneVInfo.getDynamicObject("periodtype"));
                        // An empty result means no attendance period could be derived for the
                        // task's period and period type.
                        if (SWCObjectUtils.isEmpty(calPeriodObj)) {
                            // 当前薪资期间无可用的“上个期间”或“上上个期间”，考勤起止日期生成失败。
                            String errorMsg = ResManager.loadKDString("当前薪资期间无可用的“上个期间”或“上上个期间”，考勤起止日期生成失败。",
                                    "CalPayrollTaskSaveValidator_0", "swc-hsas-opplugin");
                            this.addFatalErrorMessage(dataEntity, errorMsg);
                        }
                    }
                }
            }
        }
    }
}
