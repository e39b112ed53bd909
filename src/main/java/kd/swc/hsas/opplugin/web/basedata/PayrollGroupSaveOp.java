/*
 * Runs on saving a payroll group. It loads extra fields, then adds two validators: an inline one
 * that drops records already found as audited from its own list, and PayrollGroupSaveValidator.
 * Before the save transaction it clears the payslip release flag and payslip view on every payroll
 * scene entry where the issue-payslip field is not "1".
 */
package kd.swc.hsas.opplugin.web.basedata;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsas.business.payrollgrp.helper.PayRollGrpHelper;
import kd.swc.hsas.opplugin.validator.payrollgroup.PayrollGroupSaveValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 薪资核算组保存操作
 */
public class PayrollGroupSaveOp extends SWCDataBaseOp {

    /**
     * These keys are added to the loaded properties so the validators and
     * beforeExecuteOperationTransaction can read them. Without them the entries would lack
     * lssuepayslip, releasesalaryslip and salaryslipview.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("payrollscene.id");
        fieldKeys.add("callistview.id");
        fieldKeys.add("payrollsceneentry.seq");
        fieldKeys.add("issalaryslipsum");
        fieldKeys.add("payrollgrpmulsum");
        fieldKeys.add("prorationcal");
        fieldKeys.add("prorationgenrule");
        fieldKeys.add("payrollsceneentry.lssuepayslip");
        fieldKeys.add("payrollsceneentry.releasesalaryslip");
        fieldKeys.add("payrollsceneentry.salaryslipview");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Only acts when the operation runs on hsas_payrollgrp; for any other entity key
                // this validator does nothing.
                if ("hsas_payrollgrp".equals(this.getEntityKey())) {
                    // The primary keys are turned into Long via their string form, so a numeric or
                    // string key both map to the same id set passed to the audit query.
                    Set<Long> payRollGrpIdSet = Arrays.stream(this.getDataEntities())
                        .map(entity -> Long.parseLong(String.valueOf(entity.getDataEntity().getPkValue())))
                        .collect(Collectors.toSet());
                    List<Long> auditPayRollGrpIdList = PayRollGrpHelper.queryAuditPayrollGrpIdList(payRollGrpIdSet);
                    if (!auditPayRollGrpIdList.isEmpty()) {
                        // Records whose key is in the audited list are removed from this
                        // validator's dataEntities array. Nothing is reported for them, and the
                        // array is left as is when the list is empty.
                        this.dataEntities = Arrays.stream(this.dataEntities)
                            .filter(entity -> !auditPayRollGrpIdList.contains(entity.getDataEntity().getPkValue()))
                            .toArray(ExtendedDataEntity[]::new);
                    }
                }
            }
        });
        e.addValidator(new PayrollGroupSaveValidator());
    }

    /**
     * 未勾选下发工资条的分录，清空是否发放工资条、工资条视图。
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Returns when there are no records, so no entries are touched.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        Arrays.stream(dataEntities).flatMap(
                // 打平薪资场景分录
                dataEntity -> dataEntity.getDynamicObjectCollection("payrollsceneentry").stream())
            // 过滤未勾选下发工资条的数据
            .filter(entry -> !"1".equals(entry.getString("lssuepayslip")))
            // 清空是否发放工资条、工资条视图
            .forEach(entry -> {
                entry.set("releasesalaryslip", null);
                entry.set("salaryslipview", null);
            });
    }
}
