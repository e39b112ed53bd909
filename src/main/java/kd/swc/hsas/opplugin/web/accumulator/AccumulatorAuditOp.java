/*
 * Audit operation for accumulator records: it loads the operator, percent settings and the
 * dimension-item and member entry columns onto the records, registers AccumulatorAuditValidator,
 * and, when the operation key is "audit", sets enable to "1" on each record before the transaction
 * runs.
 */
package kd.swc.hsas.opplugin.web.accumulator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsas.opplugin.validator.accumulator.AccumulatorAuditValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 累计项 - 审核操作插件
 */
public class AccumulatorAuditOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 属性准备事件
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("operator");
        fieldKeys.add("accpercenttype");
        fieldKeys.add("percentfixval");
        // Each entry is added under its own key and under the entry.field keys of the columns read
        // from it, so the rows and those columns are present on the loaded records.
        fieldKeys.add("accdimitementry");
        fieldKeys.add("accdimitementry.dimitemtype");
        fieldKeys.add("accmemberentry");
        fieldKeys.add("accmemberentry.accmemenddate");
        fieldKeys.add("accmemberentry.memuniquecode");
        fieldKeys.add("accmemberentry.membertype");
        fieldKeys.add("accmemberentry.accmemstartdate");
        fieldKeys.add("accmemberentry.salaryitem");
        fieldKeys.add("accmemberentry.bizitem");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 增加校验器
        e.addValidator(new AccumulatorAuditValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 执行事务操作开始前事件
        DynamicObject[] dataEntities = e.getDataEntities();
        String operationKey = e.getOperationKey();
        // The key check limits the enable change to the audit operation; if this plugin is bound
        // to another operation key, the records pass through unchanged.
        if ("audit".equals(operationKey)) {
            for (DynamicObject dataEntity : dataEntities) {
                dataEntity.set("enable", "1");
            }
        }
    }
}
