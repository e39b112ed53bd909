/*
 * Blocks status-marking operations that would move a pay schedule out of an overdue state. A
 * record whose enable field is "0" is rejected first. Otherwise its schedulestatus is compared
 * with the enum codes, and the operation key decides which transitions to refuse. An overdue
 * schedule cannot be marked unstarted or processing. An overdue-finished one cannot be marked
 * unstarted, processing or finished. Any other status or key passes.
 */
package kd.swc.hsas.opplugin.validator.payschedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsas.common.enums.PayScheduleStatusEnum;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * @description: 薪资日程-标记
 */
public class PayScheduleMarkStatusValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        // The operation key is read once and applies to every record in the batch.
        String operateKey = getOperateKey();
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject paySchDy = extendedDataEntity.getDataEntity();
            String enable = paySchDy.getString("enable");
            if ("0".equals(enable)) {
                this.addMessage(extendedDataEntity, ResManager.loadKDString("数据已禁用，不允许标记。", "PayScheduleMarkStatusValidator_0", "swc-hsas-opplugin", new Object[0]));
                // Skipping here limits a disabled record to a single message, whatever its status.
                continue;
            }
            String scheduleStatus = paySchDy.getString("schedulestatus");
            // The status branches are exclusive, and each operation key matches at most one inner
            // condition, so a record gets at most one message.
            if (PayScheduleStatusEnum.OVERDUE.getCode().equals(scheduleStatus)) {
                // 状态为逾期的日程，不允许标记为未开始
                if("donothing_unstarted".equals(operateKey)) {
                    this.addMessage(extendedDataEntity, ResManager.loadKDString("状态为“已逾期”的日程，不允许标记为“未开始”。", "PayScheduleMarkStatusValidator_1", "swc-hsas-opplugin", new Object[0]));
                }
                // 状态为逾期的日程，不允许标记为进行中
                else if("donothing_processing".equals(operateKey)) {
                    this.addMessage(extendedDataEntity, ResManager.loadKDString("状态为“已逾期”的日程，不允许标记为“进行中”。", "PayScheduleMarkStatusValidator_2", "swc-hsas-opplugin", new Object[0]));
                }
            }
            else if (PayScheduleStatusEnum.OVERDUE_FINISHED.getCode().equals(scheduleStatus)) {
                if("donothing_unstarted".equals(operateKey)) {
                    // 状态为逾期完成的日程，不允许标记为未开始
                    this.addMessage(extendedDataEntity, ResManager.loadKDString("状态为“逾期完成”的日程，不允许标记为“未开始”。", "PayScheduleMarkStatusValidator_3", "swc-hsas-opplugin", new Object[0]));
                }
                // 状态为逾期完成的日程，不允许标记为进行中
                else if("donothing_processing".equals(operateKey)) {
                    this.addMessage(extendedDataEntity, ResManager.loadKDString("状态为“逾期完成”的日程，不允许标记为“进行中”。", "PayScheduleMarkStatusValidator_4", "swc-hsas-opplugin", new Object[0]));
                }
                // 状态为逾期完成的日程，不允许标记为已完成
                else if("donothing_finished".equals(operateKey)) {
                    this.addMessage(extendedDataEntity, ResManager.loadKDString("状态为“逾期完成”的日程，不允许标记为“已完成”。", "PayScheduleMarkStatusValidator_5", "swc-hsas-opplugin", new Object[0]));
                }
            }
        }
    }


}
