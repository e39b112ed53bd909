/*
 * Validates a pay schedule before save in a fixed order. Both dates must be present, the end must
 * not precede the start, and the end must not fall on a past day. Then the linked payroll group
 * version must exist, belong to the linked payroll group and contain the linked payroll scene.
 * Each failed step adds one message and moves to the next record, so only the first problem is
 * reported and the database lookups run only for records whose dates pass.
 */
package kd.swc.hsas.opplugin.validator.payschedule;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * @description: 薪资日程-保存
 */
public class PayScheduleSaveValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        // 获取待校验的单据数据
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // An empty batch returns before the clock or the formatter is created.
        if (dataEntities.length < 1) {
            return;
        }
        Date currentDate = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject paySchDy = extendedDataEntity.getDataEntity();
            Date startDate = paySchDy.getDate("startdate");
            if (startDate == null) {
                this.addMessage(extendedDataEntity, ResManager.loadKDString("请填写“开始日期”。", "PayScheduleSaveValidator_6", "swc-hsas-opplugin", new Object[0]));
                continue;
            }
            Date endDate = paySchDy.getDate("enddate");
            if (endDate == null) {
                this.addMessage(extendedDataEntity, ResManager.loadKDString("请填写“结束日期”。", "PayScheduleSaveValidator_7", "swc-hsas-opplugin", new Object[0]));
                continue;
            }
            if (endDate.before(paySchDy.getDate("startdate"))) {
                this.addMessage(extendedDataEntity, ResManager.loadKDString("薪资日程的结束日期不能早于开始日期。", "PayScheduleSaveValidator_0", "swc-hsas-opplugin", new Object[0]));
                continue;
            }
            // The comparison is by calendar day: an end date earlier today still passes because
            // both sides format to the same yyyy-MM-dd string.
            if (currentDate.after(endDate) && !format.format(currentDate).equals(format.format(endDate))) {
                this.addMessage(extendedDataEntity, ResManager.loadKDString("无法创建过去日期的日程。", "PayScheduleSaveValidator_1", "swc-hsas-opplugin", new Object[0]));
                continue;
            }

            // 关联薪资核算组
            long payrollGrpId = paySchDy.getLong("payrollgrp.id");
            // 关联薪资核算组版本
            long payrollGrpvId = paySchDy.getLong("payrollgrpv.id");
            // 关联薪资核算场景
            long payrollSceneId = paySchDy.getLong("payrollscene.id");
            QFilter grpvFilter = new QFilter("id", "=", payrollGrpvId);
            // 历史版本过滤
            BaseDataHisHelper.addHisVerFilter(grpvFilter);
            SWCDataServiceHelper helperPayRollGrp = new SWCDataServiceHelper("hsas_payrollgrp");
            DynamicObject payrollGrpV = helperPayRollGrp.queryOne("boid,payrollsceneentry,payrollscene.id",
                    grpvFilter.toArray());
            // No row means the version id matched nothing under the filter. The message names the
            // version using the schedule's own payrollgrpv.name.
            if (payrollGrpV == null) {
                this.addMessage(extendedDataEntity, String.format(Locale.ROOT,
                        ResManager.loadKDString("【%s】薪资核算组版本不存在。", "PayScheduleSaveValidator_2", "swc-hsas-opplugin", new Object[0]),
                        paySchDy.getString("payrollgrpv.name")));
                continue;
            }
            // The version's boid must equal the schedule's group id. For example, a version whose
            // boid is 5 linked to group 7 is rejected as not belonging to that group.
            if (payrollGrpV.getLong("boid") != payrollGrpId) {
                this.addMessage(extendedDataEntity, MessageFormat
                        .format(ResManager.loadKDString("“{0}”薪资核算组下无薪资核算组版本“{1}”。",
                                "PayScheduleSaveValidator_3", "swc-hsas-opplugin", new Object[0]),
                                paySchDy.getString("payrollgrp.name"), paySchDy.getString("payrollgrpv.name")));
                continue;
            }
            // 校验该版本下是否存在所选核算场景
            DynamicObjectCollection payrollSceneEntry = payrollGrpV.getDynamicObjectCollection("payrollsceneentry");
            // Scene ids from every entry of the version are gathered into a set, so membership is
            // one lookup. An empty entry collection makes any scene fail. This is the last check,
            // so no continue follows its message.
            Set<Long> payrollSceneIds = new HashSet<>(16);
            for (DynamicObject entry : payrollSceneEntry) {
                payrollSceneIds.add(entry.getLong("payrollscene.id"));
            }
            if (!payrollSceneIds.contains(payrollSceneId)) {
                this.addMessage(extendedDataEntity, MessageFormat
                        .format(ResManager.loadKDString("“{0}”薪资核算组版本下无薪资核算场景“{1}”。",
                                "PayScheduleSaveValidator_4", "swc-hsas-opplugin", new Object[0]),
                                paySchDy.getString("payrollgrpv.name"), paySchDy.getString("payrollscene.name")));
            }
        }

    }
}
