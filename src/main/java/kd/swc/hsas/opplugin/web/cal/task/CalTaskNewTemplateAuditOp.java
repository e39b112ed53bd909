/*
 * Operation plugin for auditing a quick-pay template. It asks the platform to load the payroll
 * group, the template number and the three name parts with the data entities. It then adds
 * CalTaskNewTplOpValidator after the validators the base class registers, so that validator can
 * read those fields.
 */
package kd.swc.hsas.opplugin.web.cal.task;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.cal.task.CalTaskNewTplOpValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * description:快速算薪模板审核事务处理插件
 *
 */
public class CalTaskNewTemplateAuditOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("payrollgrp");//薪资核算组织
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
