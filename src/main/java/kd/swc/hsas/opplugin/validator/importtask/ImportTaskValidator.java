/*
 * Checks import tasks against the operation being run: each of four operation keys allows only
 * certain task statuses, and any other key passes every task. The base class checks run first.
 * Each task then gets at most one error, because the branches are exclusive.
 */
package kd.swc.hsas.opplugin.validator.importtask;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 导入任务删除、关闭、反关闭及清空校验：关闭仅限进行中（2）的任务，反关闭与清空仅限已关闭（7）的任务，清空中（9）的任务不可删除
 */
public class ImportTaskValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        String operateKey = getOperateKey();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject importTask = dataEntity.getDataEntity();
            String taskStatus = importTask.getString("taskstatus");
            String number = importTask.getString("number");
            // Status is compared as a string, so a task in status 7 that is asked to close fails
            // the second branch, while one in status 2 that is asked to delete passes.
            if ("delete".equals(operateKey) && "9".equals(taskStatus)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("{0}：任务正在清空中，无法删除。",
                    "ImportTaskValidator_0", "swc-hsas-opplugin", number));
            } else if ("donothing_closetask".equals(operateKey) && !"2".equals(taskStatus)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("{0}：只有进行中的任务可以关闭。",
                    "ImportTaskValidator_1", "swc-hsas-opplugin", number));
            } else if ("donothing_unclosetask".equals(operateKey) && !"7".equals(taskStatus)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("{0}：只有已关闭的任务可以反关闭。",
                    "ImportTaskValidator_2", "swc-hsas-opplugin", number));
            } else if ("donothing_cleartask".equals(operateKey) && !"7".equals(taskStatus)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("{0}：只有已关闭的任务可以清空。",
                    "ImportTaskValidator_3", "swc-hsas-opplugin", number));
            }
        }
    }
}
