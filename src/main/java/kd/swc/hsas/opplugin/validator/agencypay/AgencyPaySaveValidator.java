/*
 * Checks an agency-pay bill before saving: it must have entries, and each entry's pay detail must
 * still qualify. For each bill the pay-detail ids of its entries are gathered and combined with
 * the bill, payroll group and org ids into a filter from AgencyPayHelper. That filter is widened
 * with an OR on details already linked to this bill, and the ids it selects are read from
 * hsas_paydetail. Every entry whose detail id is missing from that result gets its own error.
 */
package kd.swc.hsas.opplugin.validator.agencypay;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.agencypay.AgencyPayHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Description: 代发单保存校验器
 */
public class AgencyPaySaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = getDataEntities();
        for (ExtendedDataEntity entity : entities) {
            DynamicObject data = entity.getDataEntity();
            DynamicObjectCollection ents = data.getDynamicObjectCollection("entryentity");
            // An empty or absent entry list gets a single error and skips the query, since there
            // are no ids to check.
            if (ents == null || ents.isEmpty()) {
                String content = ResManager.loadKDString("代发分录不能为空。", "AgencyPaySaveValidator_0",
                        "swc-hsas-opplugin", new Object[0]);
                addErrorMessage(entity, content);
            } else {
                // Duplicate pay-detail ids collapse in the set, so each id is sent to the filter
                // only once.
                Set<Long> detailIds = new HashSet<>(ents.size());
                for (DynamicObject ent : ents) {
                    detailIds.add(ent.getLong("paydetail.id"));
                }
                long billId = data.getLong("id");
                long payrollGroupId = data.getLong("payrollgrp.id");
                long orgId = data.getLong("org.id");
                QFilter filter = AgencyPayHelper.getQFilter(billId, detailIds, payrollGroupId, orgId);
                QFilter billIdFilter = new QFilter("agencypaybill.id", "=", billId);
                // Because of the OR, details already pointing at this bill pass even when they
                // fall outside the helper's filter.
                filter.or(billIdFilter);
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
                DynamicObjectCollection detailDys = helper.queryOriginalCollection("id", filter.toArray());
                Set<Long> enableDetailIds = new HashSet<>(detailDys.size());
                for (DynamicObject detailDy : detailDys) {
                    enableDetailIds.add(detailDy.getLong("id"));
                }
                // The row number is 1-based and advances for every entry, not just failing ones;
                // if only the third entry fails, the message reads row 3.
                int index = 1;
                for (DynamicObject ent : ents) {
                    if (!enableDetailIds.contains(ent.getLong("paydetail.id"))) {
                        String content = String.format(Locale.ROOT, ResManager.loadKDString("代发分录第%s行：数据发生变化，不符合添加条件，请确认调整。",
                                        "AgencyPaySaveValidator_1", "swc-hsas-opplugin", new Object[0]),
                                index);
                        addErrorMessage(entity, content);
                    }
                    index++;
                }
            }
        }
    }
}
