/*
 * Validates the calculation records selected for generating an approval bill, using options passed
 * by the calling page: isAll (default true), isOnHold (default false), calPersons and
 * errorCustomMsg. Each record is checked in turn. An abandoned salary file (status "E") fails
 * first. Next come the calculation status and the on-hold status. Only if those pass is the record
 * rejected for being absent from the calPersons id set, and only when isAll is false. All failures
 * are fatal errors carrying the salary file number.
 */
package kd.swc.hsas.opplugin.validator.approvebill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @description <生成审批单操作的校验器>
 */
public class CalApproveCreateBillValidator extends AbstractValidator {
    @Override
    public void validate() {
        // 获取生成审批单页面传递过来的参数
        OperateOption option = this.getOption();
        // Boolean.valueOf gives true only for a case-insensitive "true", so a missing isAll option
        // falls back to "true" and means all records.
        Boolean isAll = Boolean.valueOf(option.getVariableValue("isAll", "true"));
        Boolean isOnHold = Boolean.valueOf(option.getVariableValue("isOnHold", "false"));
        String calPersons = option.getVariableValue("calPersons", "");
        Set<Long> calPersonSet = new HashSet<>(16);
        String errorCustomMsg = option.getVariableValue("errorCustomMsg", ResManager.loadKDString("档案不符合过滤条件，已为您自动排除。", "CalApproveCreateBillValidator_3", "swc-hsas-opplugin"));
        String msg = ResManager.loadKDString("编号为{0}的档案：{1}", "CalApproveCreateBillValidator_4", "swc-hsas-opplugin");
        // calPersons is parsed as a JSON array of ids only in the partial case; when isAll is true
        // the empty set is never consulted.
        if (!isAll) {
            // 解析逐个分批提交传过来的id
            calPersonSet = JSON.parseObject(calPersons, new TypeReference<Set<Long>>() {
            }, new Feature[0]);
        }

        // 解析出核算结果id
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 核算状态、停发放状态 、档案编号
            String calstate = dataEntity.getString("calstatus");
            String onholdstatus = dataEntity.getString("onholdstatus");
            String salaryFileNumber = dataEntity.getString("salaryfilev.number");
            String salaryFileStatus = dataEntity.getString("salaryfile.status");
            Long id = dataEntity.getLong("id");
            if (SWCStringUtils.equals("E", salaryFileStatus)) {
                String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：该档案已废弃，无法生成审批单。", "CalApproveCreateBillValidator_2", "swc-hsas-opplugin"), salaryFileNumber);
                addFatalErrorMessage(extendedDataEntity, errorMsg);
                continue;
            }
            // 判断核算状态是否是审批不通过或者已审核
            boolean isCalStateError = !CalStateEnum.AUDIT.getCode().equals(calstate) && !CalStateEnum.APPROVALED_NOT_PASS.getCode().equals(calstate);
            // A record fails when it is in STATUS_STOPPAY, or when it is in STATUS_ONHOLD while
            // isOnHold is false; for example, with isOnHold true a STATUS_ONHOLD record passes
            // this test but a STATUS_STOPPAY record still fails.
            boolean isOnHoldError = (!isOnHold && String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()).equals(onholdstatus)) || String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(onholdstatus);
            // 校验核算状态和停缓发状态的规则
            if (isCalStateError || isOnHoldError) {
                // isOnHold only changes which message is shown; both branches reject the record.
                if (isOnHold) {
                    String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：核算状态为“审批不通过”或为“已审核”，并且停缓发状态为空或为“已解薪”的核算记录，方可生成审批单。",
                            "CalApproveCreateBillValidator_1", "swc-hsas-opplugin"), salaryFileNumber);
                    addFatalErrorMessage(extendedDataEntity, errorMsg);
                } else {
                    String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：只可对核算状态为“审批不通过”或“已审核”且停缓发状态不为“停”或“止”的核算记录操作生成审批单。", "CalApproveCreateBillValidator_6", "swc-hsas-opplugin"), salaryFileNumber);
                    addFatalErrorMessage(extendedDataEntity, errorMsg);
                }
            } else if (!isAll && !calPersonSet.contains(id)) {
                addFatalErrorMessage(extendedDataEntity, MessageFormat.format(msg, salaryFileNumber, errorCustomMsg));
            }
        }
    }
}
