/*
 * Delete operation for accumulator records: it adds only the enable field to the loaded properties
 * and registers AccumulatorDelValidator, so enable is present on the records that validator
 * checks.
 */
package kd.swc.hsas.opplugin.web.accumulator;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.accumulator.AccumulatorDelValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 累计项删除插件
 */
public class AccumulatorDeleteOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 属性准备事件
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("enable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 增加校验器
        e.addValidator(new AccumulatorDelValidator());
    }
}
