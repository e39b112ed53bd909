/*
 * Blocks the abandon operation for approval bills whose status is not "G". validate collects the
 * selected bill ids and indexes each entity by id in approveBillMap. abandonedValidate then
 * fetches the bills by id in one batch through a helper bound to hsas_approvebill, and reports an
 * error against the matching selected entity for each bill that fails the status check.
 */
package kd.swc.hsas.opplugin.validator.approvebill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsas.business.approve.ApproveBillService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * @description <废弃操作校验器>
 */
public class CalApproveAbandonedValidator extends AbstractValidator {

    // 用于校验完成后接入校验结果
    private Map<Long, ExtendedDataEntity> approveBillMap = new HashMap<>(16);


    @Override
    public void validate() {
        ExtendedDataEntity[] entities = this.getDataEntities();
        // 解析出审批单id
        List<Long> pkIdList = new ArrayList<>(10);
        for (ExtendedDataEntity entry : entities) {
            DynamicObject dataEntity = entry.getDataEntity();
            pkIdList.add(dataEntity.getLong("id"));
            approveBillMap.put(dataEntity.getLong("id"), entry);
        }
        // 废弃操作属于可多选，数量属于不定值，所以都采用批量查询的方式
        abandonedValidate(pkIdList);
    }

    /**
     * 描述 ：废弃校验：校验操作的数据有无不符合单据状态，若有则返回错误信息并阻断后续操作；<br>
     * 参数 ：[pkIdList]<br>
     * 返回值 ：void<br>
     **/
    private void abandonedValidate(List<Long> pkIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebill");
        DynamicObject[] approveBillList = ApproveBillService.getApproveBillList(pkIdList, helper);
        for (DynamicObject approveBillDy : approveBillList) {
            Long approveBillId = approveBillDy.getLong("id");
            // 废弃操作只有在待重新提交时可进行
            if (!"G".equals(approveBillDy.getString("billstatus"))) {
                String errorMsg = ResManager.loadKDString(
                        "废弃失败：只能对审批状态为“待重新提交”的审批单操作废弃。",
                        "CalApproveAbandonedValidator_0",
                        "swc-hsas-opplugin");
                // Uses addErrorMessage rather than the fatal variant used by the permission and
                // create-bill validators.
                addErrorMessage(approveBillMap.get(approveBillId), errorMsg);
            }
        }
    }
}
