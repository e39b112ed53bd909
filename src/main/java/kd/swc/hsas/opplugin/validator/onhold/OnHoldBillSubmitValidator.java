/*
 * Checks each hold bill before submit in three steps and stops at the first failure: the status
 * must still be 0, the end date must not be before the start date, and no other bill on the same
 * salary file may be in an on-hold or to-pay status. The last step runs one existence query for
 * each bill that passed the first two.
 */
package kd.swc.hsas.opplugin.validator.onhold;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

/**
 * 停缓发单提交校验：未提交过，结束日期不早于开始日期，档案没有其他停缓发中的单据
 */
public class OnHoldBillSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The codes are turned into strings for the in filter on status.
        List<String> holding = Arrays.asList(String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()),
            String.valueOf(OnHoldStatusEnum.STATUS_TOPAY.getCode()));
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            String fileNumber = bill.getString("salaryfile.number");
            if (bill.getInt("status") != 0) {
                addErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：停缓发单已提交，无需重复提交。",
                    "OnHoldBillSubmitValidator_0", "swc-hsas-opplugin"), fileNumber));
                continue;
            }
            Date startDate = bill.getDate("startdate");
            Date endDate = bill.getDate("enddate");
            // The order check applies only when both dates are filled; a missing date skips it.
            if (startDate != null && endDate != null && endDate.before(startDate)) {
                addErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：结束日期不能早于开始日期。",
                    "OnHoldBillSubmitValidator_1", "swc-hsas-opplugin"), fileNumber));
                continue;
            }
            QFilter filter = new QFilter("salaryfile.id", "=", bill.getLong("salaryfile.id"));
            filter.and(new QFilter("status", "in", holding));
            filter.and(new QFilter("id", "!=", bill.getLong("id")));
            // Only another holding bill on the same file blocks the submit; for example, a to-pay
            // bill for file F070 stops a new draft for F070.
            if (helper.isExists(new QFilter[] {filter})) {
                addErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：已有停缓发中的单据，无法提交。",
                    "OnHoldBillSubmitValidator_2", "swc-hsas-opplugin"), fileNumber));
            }
        }
    }
}
