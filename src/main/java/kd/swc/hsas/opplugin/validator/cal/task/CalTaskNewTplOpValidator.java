/*
 * Validates templates for creating calculation tasks, adding a separate error for each problem
 * instead of stopping at the first one. For each entity it checks that all three name-rule parts
 * are set. It then looks up the referenced payroll group and payroll scene by id, and rejects the
 * template if either record is missing or its enable value is "0". Each entity costs two
 * single-record queries.
 */
package kd.swc.hsas.opplugin.validator.cal.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 核算任务新建模板
 *
 */
public class CalTaskNewTplOpValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // An empty batch returns before any lookup helper is built.
        if (dataEntities.length == 0) {
            return;
        }

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject tplDy = extendedDataEntity.getDataEntity();
            String namePrefix = tplDy.getString("nameprefix");
            String nameBody = tplDy.getString("namebody");
            String nameSuffix = tplDy.getString("namesuffix");

            Long payrollGrpId = tplDy.getLong("payrollgrp.id");
            Long payrollSceneId = tplDy.getLong("payrollscene.id");

            SWCDataServiceHelper grpHelper = new SWCDataServiceHelper("hsas_payrollgrp");
            QFilter qFilter = new QFilter("id", "=", payrollGrpId);
            // Only id and enable are read. An id that matches no record yields null, which the
            // check below treats the same as a disabled group.
            DynamicObject payrollGrpDy = grpHelper.queryOne("id, enable", qFilter.toArray());

            SWCDataServiceHelper sceneHelper = new SWCDataServiceHelper("hsas_payrollscene");
            QFilter filter = new QFilter("id", "=", payrollSceneId);
            DynamicObject payrollSceneDy = sceneHelper.queryOne("id, enable", filter.toArray());

            // The rule is incomplete if any one of prefix, body or suffix is empty, so filling two
            // parts out of three still fails.
            if (SWCObjectUtils.isEmpty(namePrefix) || SWCObjectUtils.isEmpty(nameBody) || SWCObjectUtils.isEmpty(nameSuffix)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("请设置“名称生成规则”。", "CalTaskNewTplOpValidator_1",
                                        "swc-hsas-opplugin", new Object[0]));
            }

            if (payrollGrpDy == null || SWCObjectUtils.equals(payrollGrpDy.getString("enable"), "0")) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("模板引用的薪资核算组已禁用。", "CalTaskNewTplOpValidator_0",
                                        "swc-hsas-opplugin", new Object[0]));
            }
            // This check runs independently of the group check, so one template can collect all
            // three messages.
            if (payrollSceneDy == null || SWCObjectUtils.equals(payrollSceneDy.getString("enable"), "0")) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("模板引用的薪资核算场景已禁用。", "CalTaskNewTplOpValidator_2",
                                        "swc-hsas-opplugin", new Object[0]));
            }
        }
    }
}
