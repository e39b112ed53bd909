/*
 * Operation plugin for the quick-pay template that loads the same fields as the audit plugin plus
 * the payroll scene, then adds CalTaskNewTplOpValidator after the base class validators. The field
 * list should include every field that validator reads, because fields left out may not be loaded
 * on the data entities.
 */
package kd.swc.hsas.opplugin.web.cal.task;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.cal.task.CalTaskNewTplOpValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * description:快速算薪模板事务处理插件
 *
 */
public class CalTaskNewTemplateOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("payrollgrp");//薪资核算组织
        fieldKeys.add("payrollscene");//薪资核算场景id
        fieldKeys.add("number");//模板编码
        fieldKeys.add("nameprefix");//名称前缀
        fieldKeys.add("namebody");//名称主体
        fieldKeys.add("namesuffix");//名称后缀
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CalTaskNewTplOpValidator());
    }
}
