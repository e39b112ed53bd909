/*
 * Rejects a pay schedule save when its end date precedes its start date, when its end date falls
 * on a day before today, or when another pay schedule row already uses its number. The date checks
 * and the number check form one if/else chain, so each record gets at most one message. The number
 * is only queried once the dates pass. A record missing either date skips every check here.
 */
package kd.swc.hsas.opplugin.validator.payschedule;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 薪资日程-保存：校验起止日期及编码唯一性
 */
public class PayScheduleCusSaveValidator extends SWCDataBaseValidator {
    // 用于编码唯一性查询
    private static final SWCDataServiceHelper HELPER = new SWCDataServiceHelper("hsas_payschedule");

    @Override
    public void validate() {
        // 获取待校验的单据数据
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }
        // The current time is taken once for the whole batch, so every record is compared with the
        // same instant.
        Date currentDate = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject paySchDy = extendedDataEntity.getDataEntity();
            Date endDate = paySchDy.getDate("enddate");
            Date startDate = paySchDy.getDate("startdate");
            if (endDate == null || startDate == null) {
                continue;
            }
            // Date order is checked first. The past-date check compares calendar days: an end date
            // at midnight today, checked in the afternoon, passes, because after() is true but
            // both sides format to the same yyyy-MM-dd string.
            if (endDate.before(startDate)) {
                this.addMessage(extendedDataEntity, ResManager.loadKDString("薪资日程的结束日期不能早于开始日期。", "PayScheduleSaveValidator_0", "swc-hsas-opplugin", new Object[0]));
            } else if (currentDate.after(endDate) && !format.format(currentDate).equals(format.format(endDate))) {
                this.addMessage(extendedDataEntity, ResManager.loadKDString("无法创建过去日期的日程。", "PayScheduleSaveValidator_1", "swc-hsas-opplugin", new Object[0]));
            }else {
                long id = paySchDy.getLong("id");
                QFilter numberFilter = new QFilter("number", "=", paySchDy.getString("number"));
                List<QFilter> qFilters = Lists.newArrayList(numberFilter);
                // A record with a nonzero id is excluded from the query so it does not collide
                // with itself. With id 0 the number is matched against every row.
                if (id != 0) {
                    qFilters.add(new QFilter("id", "!=", id));
                }
                DynamicObject existDy = HELPER.queryOne(qFilters.toArray(new QFilter[]{}));
                if (Objects.nonNull(existDy)) {
                    this.addMessage(extendedDataEntity, ResManager.loadKDString("编码已存在。", "PayScheduleSaveValidator_5", "swc-hsas-opplugin", new Object[0]));
                }
            }
        }
    }
}
