package kd.swc.hsas.business.attbizdata;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 考勤业务数据服务
 */
public final class AttBizDataServiceHelper {

    private AttBizDataServiceHelper() {
    }

    /**
     * The attendance business items (hsas_attbizitem) among the ids that are of the item type ("0" detail, "1"
     * summary).
     */
    public static DynamicObjectCollection queryAttBizItem(Set<Long> attBizItemIdSet, String attItemType) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_attbizitem");
        QFilter filter = new QFilter("id", "in", attBizItemIdSet);
        filter.and("attitemtype", "=", attItemType);
        return helper.queryOriginalCollection("id", new QFilter[] {filter});
    }

    /**
     * The saved records of the helper's entity whose employment record, item, start and end date are among the given
     * ones: their identify numbers keyed by getAttBizDataKey.
     */
    public static Map<String, String> getExistAttBizDataInfo(SWCDataServiceHelper helper, Set<Long> depEmpIdSet,
            Set<Long> attBizItemIdSet, Set<Date> attStartDateSet, Set<Date> attEndDateSet) {
        QFilter filter = new QFilter("depemp.id", "in", depEmpIdSet);
        filter.and("attbizitem.id", "in", attBizItemIdSet);
        // The four "in" conditions are tested separately, so a row may pair a start and an end
        // date that were never given together. Callers match by key to tell them apart.
        filter.and("attstartdate", "in", attStartDateSet);
        filter.and("attenddate", "in", attEndDateSet);
        DynamicObjectCollection rows = helper.queryOriginalCollection(
            "identifynumber,depemp.id,attbizitem.id,attstartdate,attenddate", new QFilter[] {filter});
        Map<String, String> infoMap = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            // Rows with the same key overwrite each other, and the last one read wins.
            infoMap.put(getAttBizDataKey(row.getDate("attstartdate"), row.getDate("attenddate"), row.getLong("depemp.id"),
                row.getLong("attbizitem.id")), row.getString("identifynumber"));
        }
        return infoMap;
    }

    /** The key of one record: start and end day, employment record id and item id, for example "2026-03-01_2026-03-31_301_501". */
    public static String getAttBizDataKey(Date attStartDate, Date attEndDate, long depEmpId, long attBizItemId) {
        // Only the day is kept, so two dates on the same day with different times give the same
        // key.
        return SWCDateTimeUtils.format(attStartDate, "yyyy-MM-dd") + "_" + SWCDateTimeUtils.format(attEndDate, "yyyy-MM-dd")
            + "_" + depEmpId + "_" + attBizItemId;
    }
}
