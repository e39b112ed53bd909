/*
 * Checks payroll group documents on save, submit, audit and the confirm-change operations. A first
 * pass raises a fatal error when the salary slip summary flag is on but no summary scheme is
 * filled. A second pass walks every payroll scene entry row, reporting missing proration settings
 * and slip fields. The same pass gathers the referenced scene, list view, slip view and summary
 * view IDs into four sets shared across all documents. Each set is then checked with one query,
 * and only when any ID comes back invalid does checkBaseDataEnable revisit the rows to say which
 * ones point at it.
 */
package kd.swc.hsas.opplugin.validator.payrollgroup;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.swc.hsas.business.payrollgrp.helper.PayRollGrpHelper;
import kd.swc.hsas.common.enums.HSASErrInfoEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class PayrollGroupSaveValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // Mixes operation type (save, submit, audit) with operation key (the two confirm-change
        // keys): validation proceeds if any one of these five matches, and stops at once for an
        // empty batch.
        if (SWCArrayUtils.isEmpty(dataEntities) || (!"save".equals(getOperateType()) && !"submit".equals(getOperateType())
                && !"audit".equals(getOperateType()) && !"donothing_confirmchange".equals(getOperateKey())
                && !"confirmchange".equals(getOperateKey()))) {
            return;
        }
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            boolean issalaryslipsum = dataEntity.getBoolean("issalaryslipsum");
            if (issalaryslipsum) {
                DynamicObjectCollection payRollGrpMulSum = dataEntity.getDynamicObjectCollection("payrollgrpmulsum");
                // A null or zero-size multi-select collection both count as an unfilled summary
                // scheme.
                if (payRollGrpMulSum == null || payRollGrpMulSum.size() == 0) {
                    //请按要求填写“工资条汇总方案”。
                    this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("请按要求填写“工资条汇总方案”。", "PayrollGroupSaveValidator_0", "swc-hsas-opplugin", new Object[0]));
                }
            }
        }

        //以下是对工资核算场景分录的 设置项校验。
        Set<Long> payRollSceneIdSet = new HashSet<>(16);
        // These sets are shared by all documents in the batch, so each kind of base data is
        // queried once rather than per document or per row.
        Set<Long> calListViewIdSet = new HashSet<>(16);
        Set<Long> salarySlipViewIdSet = new HashSet<>(16);
        Set<Long> salSlipSumViewIdSet = new HashSet<>(16);
        // The %s placeholder takes the one-based row counter; for the second row, String.format
        // with index 2 yields a message starting "第2行分录".
        String prorationMsg = ResManager.loadKDString("第%s行分录，分段计算为“可分段计算”时，分段事件生成规则必填。", "PayrollGroupSaveValidator_1", "swc-hsas-opplugin", new Object[0]);
        String requiredMsg = ResManager.loadKDString("第%s行分录，必须填写分段计算。", "PayrollGroupSaveValidator_2", "swc-hsas-opplugin", new Object[0]);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject dataEntity = entity.getDataEntity();
            DynamicObjectCollection payrollSceneCollection = dataEntity.getDynamicObjectCollection("payrollsceneentry");
            // One-based counter restarted for each document so messages match the row number the
            // user sees in that document's entry grid.
            int index = 1;
            for (DynamicObject payrollSceneEntry : payrollSceneCollection) {
                long payrollSceneId = payrollSceneEntry.getLong("payrollscene.id");
                payRollSceneIdSet.add(payrollSceneId);
                long calListViewId = payrollSceneEntry.getLong("callistview.id");
                // An unset list view reads as ID 0 and is left out so it is not sent to the
                // validity query.
                if (calListViewId != 0) {
                    calListViewIdSet.add(calListViewId);
                }
                String prorationCal = payrollSceneEntry.getString("prorationcal");
                if (SWCStringUtils.isEmpty(prorationCal)) {
                    // A blank proration value gets its own error and then fails the "1" check
                    // below, so it yields only this message.
                    this.addErrorMessage(entity, String.format(Locale.ROOT, requiredMsg, index));
                }
                // 1代表可分段计算,必须录入分段事件生成规则
                if ("1".equals(prorationCal) && payrollSceneEntry.getLong("prorationgenrule.id") == 0) {
                    this.addErrorMessage(entity, String.format(Locale.ROOT, prorationMsg, index));
                }
                // 是否发放工资条1;发放工资条,工资条规格和“人员工资条校验视图”不能为空
                boolean isPublishSalSlip = "1".equals(payrollSceneEntry.getString("lssuepayslip"));
                // When slips are issued, a blank release format or an empty slip view each make
                // the row invalid; rows that do not issue slips skip both checks.
                boolean isInvalid = isPublishSalSlip && (SWCStringUtils.isEmpty(payrollSceneEntry.getString("releasesalaryslip"))
                        || HRObjectUtils.isEmpty(payrollSceneEntry.getDynamicObject("salaryslipview")));
                if (isInvalid) {
                    this.addErrorMessage(entity, HSASErrInfoEnum.PAYROLL_GROUP_ERROR_OF_SALARY_INFO_MUST_INPUTTED.getMsg(new Object[]{index}));
                }
                salarySlipViewIdSet.add(payrollSceneEntry.getLong("salaryslipview.id"));
                index++;
            }
            // Takes each selected summary view's ID from the multi-select rows, whether or not the
            // summary flag is on, so their status is checked too.
            salSlipSumViewIdSet.addAll(dataEntity.getDynamicObjectCollection("payrollgrpmulsum").stream().map(baseDataDy -> baseDataDy.getLong("fbasedataid.id")).collect(Collectors.toSet()));
        }
        // 统一校验这些基础资料状态是否有效
        Set<Long> invalidPayRollSceneIds = PayRollGrpHelper.queryInValidEntityIds("hsas_payrollscene", payRollSceneIdSet);
        Set<Long> invalidCalListViewIds = PayRollGrpHelper.queryInValidEntityIds("hsas_callistview", calListViewIdSet);
        Set<Long> invalidSalarySlipViewIds = PayRollGrpHelper.queryInValidEntityIds("hsbs_salaryslipview", salarySlipViewIdSet);
        Set<Long> invalidSalSlipSumViewIds = PayRollGrpHelper.queryInValidEntityIds("hsbs_salslipsumview", salSlipSumViewIdSet);
        // When no reference is invalid the second walk over the rows is skipped entirely.
        if (invalidPayRollSceneIds.isEmpty()
                && invalidCalListViewIds.isEmpty()
                && invalidSalarySlipViewIds.isEmpty()
                && invalidSalSlipSumViewIds.isEmpty()) {
            return;
        }
        checkBaseDataEnable(dataEntities, invalidPayRollSceneIds, invalidCalListViewIds,
                invalidSalarySlipViewIds, invalidSalSlipSumViewIds);

    }

    /**
     * 核算场景、薪酬核算列表视图、发薪人员工资条校验视图、工资条汇总视图
     * 这些字段务必有效
     *
     * @param dataEntities               dataEntities
     * @param invalidPayRollSceneIds     invalidPayRollSceneIds
     * @param invalidCalListViewIds      invalidCalListViewIds
     * @param invalidSalarySlipViewIds   invalidSalarySlipViewIds
     * @param invalidSalSlipSumViewIds   invalidSalSlipSumViewIds
     */
    private void checkBaseDataEnable(ExtendedDataEntity[] dataEntities, Set<Long> invalidPayRollSceneIds, Set<Long> invalidCalListViewIds,
                                     Set<Long> invalidSalarySlipViewIds, Set<Long> invalidSalSlipSumViewIds) {
        // Re-walks the rows because the invalid sets are batch-wide; membership decides which
        // document and row each fatal error belongs to.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObjectCollection payrollSceneEntryList = extendedDataEntity.getDataEntity().getDynamicObjectCollection("payrollsceneentry");
            for (DynamicObject payrollSceneEntry : payrollSceneEntryList) {
                // Messages here use the row's stored seq field, not the loop counter used in
                // validate.
                int seq = payrollSceneEntry.getInt("seq");
                if (invalidPayRollSceneIds.contains(payrollSceneEntry.getLong("payrollscene.id"))) {
                    this.addFatalErrorMessage(extendedDataEntity, HSASErrInfoEnum.PAYROLL_GROUP_ERROR_OF_SCENE_DISABLE.getMsg(new Object[]{String.valueOf(seq)}));
                }
                if (invalidCalListViewIds.contains(payrollSceneEntry.getLong("callistview.id"))) {
                    this.addFatalErrorMessage(extendedDataEntity, HSASErrInfoEnum.PAYROLL_GROUP_ERROR_OF_CAL_LIST_VIEW_DISABLE.getMsg(new Object[]{String.valueOf(seq)}));
                }
                if (invalidSalarySlipViewIds.contains(payrollSceneEntry.getLong("salaryslipview.id"))) {
                    this.addFatalErrorMessage(extendedDataEntity, HSASErrInfoEnum.PAYROLL_GROUP_ERROR_OF_SALARY_SLIP_VIEW_DISABLE.getMsg(new Object[]{String.valueOf(seq)}));
                }
            }

            // Joins the names of all invalid summary views with commas, so two invalid views named
            // A and B give "A,B" in a single error; an empty string means none were invalid.
            String invalidSalSlipSumError = extendedDataEntity.getDataEntity().getDynamicObjectCollection("payrollgrpmulsum")
                    .stream().filter(baseDataDy -> invalidSalSlipSumViewIds.contains(baseDataDy.getLong("fbasedataid.id"))).
                    map(baseDataDy -> baseDataDy.getString("fbasedataid.name")).collect(Collectors.joining(","));
            if (invalidSalSlipSumError.length() > 0) {
                this.addFatalErrorMessage(extendedDataEntity, HSASErrInfoEnum.PAYROLL_GROUP_ERROR_OF_SUM_CAS_VIEW_DISABLE.getMsg(new Object[]{invalidSalSlipSumError}));
            }
        }

    }
}
