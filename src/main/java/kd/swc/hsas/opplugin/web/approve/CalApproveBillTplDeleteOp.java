/*
 * An operation plugin that, during initialization, sets the option variable ignorerefentityids to
 * hsas_approveschememsg so the delete's reference check skips that entity.
 */
package kd.swc.hsas.opplugin.web.approve;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.InitOperationArgs;

/**
 * 薪酬核算-审批单模板删除检查忽略
 */
public class CalApproveBillTplDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void initialize(InitOperationArgs args) {
        // 删除时忽略审批方案消息的引用检查
        this.getOption().setVariableValue("ignorerefentityids", "hsas_approveschememsg");
    }
}
