/*
 * Checks group data permission for each selected approval bill, under the permission item tied to
 * the current operation key, and marks with a fatal error every bill the user may not operate on.
 * The check is skipped entirely in three cases: when the operation option sets
 * skipCheckDataPermission to a value that parses as true, when the operation key maps to no
 * ApproveBillOperationEnum, or when the helper returns no result map.
 */
package kd.swc.hsas.opplugin.validator.approvebill;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.common.enums.ApproveBillOperationEnum;

public class CalApproveBillPermValidator extends AbstractValidator {

    public final Log LOGGER = LogFactory.getLog(CalApproveBillPermValidator.class);

    @Override
    public void validate() {
        // 操作选项指定跳过数据权限校验时直接返回
        boolean skipCheckDataPermission = false;
        // tryGetVariableValue confirms that the variable exists before getVariableValue reads it;
        // a value such as "TRUE" also counts, since Boolean.parseBoolean ignores case.
        if (getOption().tryGetVariableValue("skipCheckDataPermission", new RefObject<>()) &&
                Boolean.parseBoolean(getOption().getVariableValue("skipCheckDataPermission"))) {
            skipCheckDataPermission = true;
        }
        if (skipCheckDataPermission) {
            return;
        }

        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        List<Long> approveBillIds = new ArrayList<>(extendedDataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject approveBill = extendedDataEntity.getDataEntity();
            approveBillIds.add(approveBill.getLong("id"));
        }

        String operateKey = this.getOperateKey();
        ApproveBillOperationEnum approveBillOperationEnum = ApproveBillOperationEnum.getApproveBillOperationEnum(operateKey);
        // An unmapped key is only logged, so the operation goes on without any permission check.
        if (approveBillOperationEnum == null) {
            LOGGER.error("unknown operateKey：{}", operateKey);
            return;
        }
        Map<Long, Boolean> approveBillGrpPermMaps = HSASCalApproveBillHelper.validateGrpPerm(approveBillOperationEnum.getPermItemId(), approveBillIds);
        if (approveBillGrpPermMaps == null) {
            return;
        }

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject approveBill = extendedDataEntity.getDataEntity();
            long approveBillId = approveBill.getLong("id");
            // The map is keyed by bill id; a false entry produces a fatal error that names the
            // bill number.
            if (!approveBillGrpPermMaps.get(approveBillId)) {
                String errorMsg = MessageFormat.format(ResManager.loadKDString(
                        "{0}：您仅有审批单的部分数据权限，无法进行操作。",
                        "CalApproveCreateBillValidator_5",
                        "swc-hsas-opplugin"), approveBill.getString("billno"));
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }

}
