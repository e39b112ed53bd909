/*
 * Passes on-hold status from on-hold bills to the records that depend on them: retained-person
 * rows in hsas_onholdfile, calculation persons, pay details and allocation details. Each method
 * queries its target rows by an id set, sets status fields in memory and writes them back with one
 * update. updateOnHoldStatus runs the whole chain: it updates the bills, then the retained rows
 * and the calculation persons, and then builds one map from calculation person id to status. The
 * pay detail and allocation detail updates both use that map. The narrower public methods always
 * set the on-hold code, and updatePayDetail and updateAllotDetail build the same kind of map
 * through onHoldMap.
 */
package kd.swc.hsas.business.onhold.helper;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * 停缓发单：更新单据、保留人员、核算大表（核算人员）、发放明细和算薪数据（分摊明细）的停缓发状态
 */
public final class OnHoldBillHelper {

    /**
     * Entity identifiers passed to SWCDataServiceHelper; each helper instance queries and updates
     * only the entity it was built with.
     */
    private static final String ONHOLD_BILL = "hsas_onholdbill";

    private static final String ONHOLD_FILE = "hsas_onholdfile";

    private static final String CAL_PERSON = "hsas_calperson";

    private static final String PAY_DETAIL = "hsas_paydetail";

    private static final String ALLOT_DETAIL = "hsas_allotdetail";

    /** 停缓发中的状态：暂停发放、待发放 */
    private static final List<String> HOLDING = Arrays.asList(String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()),
        String.valueOf(OnHoldStatusEnum.STATUS_TOPAY.getCode()));

    private OnHoldBillHelper() {
    }

    /**
     * 按操作的单据重新查询停缓发单
     */
    public static DynamicObject[] queryOnHoldByDataEntities(DynamicObject[] dataEntities) {
        // A set removes duplicates, so a bill selected twice is queried once.
        Set<Long> ids = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            ids.add(dataEntity.getLong("id"));
        }
        // Loads caltableid and salaryfile, which updateOnHoldStatus reads, together with status,
        // so the result can be passed straight to it.
        return new SWCDataServiceHelper(ONHOLD_BILL).query("id,status,caltableid,salaryfile", new QFilter[] {new QFilter("id", "in", ids)});
    }

    /**
     * 将停缓发单更新为指定状态；绑定核算表的单据更新其核算人员，未绑定的更新该档案停缓发中的保留人员和核算人员，
     * 核算人员的发放明细和算薪数据一并更新
     */
    public static void updateOnHoldStatus(DynamicObject[] onHolds, int status) {
        // One timestamp and one user are shared by the bills and the detail rows updated at the
        // end, so every row changed in one call carries the same modify time.
        Date now = new Date();
        Long userId = RequestContext.get().getCurrUserId();
        Set<Long> calPersonIds = new HashSet<>(onHolds.length);
        Set<Long> salaryFileIds = new HashSet<>(onHolds.length);
        for (DynamicObject onHold : onHolds) {
            onHold.set("status", status);
            onHold.set("modifier", userId);
            onHold.set("modifytime", now);
            // A positive caltableid is used directly as a calculation person id. Otherwise the
            // bill's salary file is collected, so that the retained rows and calculation persons
            // still holding for that file are updated below. Example: bills with caltableid 7 and
            // 0 (file 20) give calPersonIds {7} and salaryFileIds {20}.
            if (onHold.getLong("caltableid") > 0) {
                calPersonIds.add(onHold.getLong("caltableid"));
            } else {
                salaryFileIds.add(onHold.getLong("salaryfile.id"));
            }
        }
        new SWCDataServiceHelper(ONHOLD_BILL).update(onHolds);
        SWCDataServiceHelper onHoldFileHelper = new SWCDataServiceHelper(ONHOLD_FILE);
        // Only retained rows still in one of the HOLDING states are changed; rows already in
        // another status keep it.
        DynamicObject[] onHoldFiles = onHoldFileHelper.query("id,status", new QFilter[] {
            new QFilter("salaryfile", "in", salaryFileIds), new QFilter("status", "in", HOLDING)});
        for (DynamicObject onHoldFile : onHoldFiles) {
            onHoldFile.set("status", status);
        }
        onHoldFileHelper.update(onHoldFiles);
        QFilter calPersonFilter = new QFilter("id", "in", calPersonIds);
        // Calculation persons match either by the bound ids or by salary file. Only the file
        // branch also requires a HOLDING status, so bound persons are updated whatever their
        // current status.
        calPersonFilter.or(new QFilter("salaryfile.id", "in", salaryFileIds).and(new QFilter("onholdstatus", "in", HOLDING)));
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper(CAL_PERSON);
        DynamicObject[] calPersons = calPersonHelper.query("id,onholdstatus", new QFilter[] {calPersonFilter});
        // Every matched person maps to the same new status. The detail updates use the key set to
        // find rows and the value to set on them.
        Map<Long, String> calPersonStatusMap = new HashMap<>(calPersons.length);
        for (DynamicObject calPerson : calPersons) {
            // The calculation person holds the status as text, so the int is converted with
            // String.valueOf.
            calPerson.set("onholdstatus", String.valueOf(status));
            calPersonStatusMap.put(calPerson.getLong("id"), String.valueOf(status));
        }
        calPersonHelper.update(calPersons);
        updatePayDetailByCalPerson(now, userId, calPersonStatusMap);
        updateAllotDetailByCalPerson(now, userId, calPersonStatusMap);
    }

    /**
     * 未绑定核算表的停缓发单：将档案下尚未付款的核算人员置为暂停发放，记下停缓发开始日期
     *
     * @return 核算人员id和其停缓发状态
     */
    public static Map<Long, String> updateCalTableBySalaryFile(Set<Long> salaryFileIds, Map<Long, Date> startDateMap) {
        // Returns this empty map without any query when no salary file is given. The detail
        // updates return early on an empty map, so the result can be passed straight to them.
        Map<Long, String> calPersonOnHoldMap = new HashMap<>(16);
        if (salaryFileIds == null || salaryFileIds.isEmpty()) {
            return calPersonOnHoldMap;
        }
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper(CAL_PERSON);
        QFilter filter = new QFilter("salaryfile.id", "in", salaryFileIds);
        // Only calculation persons whose pay status is UNCREATE or UNPAY are put on hold; all
        // others are left out of the query.
        filter.and(new QFilter("paystatus", "in", Arrays.asList(PayStateEnum.UNCREATE.getCode(), PayStateEnum.UNPAY.getCode())));
        DynamicObject[] calPersons = calPersonHelper.query("id,salaryfile.id,onholdstatus,onholddate", new QFilter[] {filter});
        String onHold = String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode());
        for (DynamicObject calPerson : calPersons) {
            calPerson.set("onholdstatus", onHold);
            // Here startDateMap is keyed by salary file id; a file missing from it leaves
            // onholddate set to null.
            calPerson.set("onholddate", startDateMap.get(calPerson.getLong("salaryfile.id")));
            calPersonOnHoldMap.put(calPerson.getLong("id"), onHold);
        }
        calPersonHelper.update(calPersons);
        return calPersonOnHoldMap;
    }

    /**
     * 绑定核算表的停缓发单：将核算人员置为暂停发放，记下停缓发开始日期
     */
    public static void updateCalTable(Set<Long> calTableIds, Map<Long, Date> startDateMap) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper(CAL_PERSON);
        DynamicObject[] calPersons = calPersonHelper.query("id,onholdstatus,onholddate", new QFilter[] {new QFilter("id", "in", calTableIds)});
        for (DynamicObject calPerson : calPersons) {
            calPerson.set("onholdstatus", String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()));
            // Here startDateMap is keyed by calculation person id, while
            // updateCalTableBySalaryFile keys it by salary file id.
            calPerson.set("onholddate", startDateMap.get(calPerson.getLong("id")));
        }
        calPersonHelper.update(calPersons);
    }

    /**
     * 核算人员尚未付款的发放明细置为暂停发放
     */
    public static void updatePayDetail(Date modifyTime, Long modifier, Set<Long> calTableIds) {
        // Every given calculation person gets the on-hold code. The paystate filter in
        // updatePayDetailByCalPerson still leaves out rows that are already paying or paid.
        updatePayDetailByCalPerson(modifyTime, modifier, onHoldMap(calTableIds));
    }

    /**
     * 核算人员的算薪数据置为暂停发放
     */
    public static void updateAllotDetail(Date modifyTime, Long modifier, Set<Long> calTableIds) {
        // Allocation details are updated without the pay state filter that pay details get.
        updateAllotDetailByCalPerson(modifyTime, modifier, onHoldMap(calTableIds));
    }

    /**
     * 按核算人员更新其尚未付款（非付款中、已付款）的发放明细的停缓发状态
     */
    public static void updatePayDetailByCalPerson(Date modifyTime, Long modifier, Map<Long, String> calPersonStatusMap) {
        // Rows whose paystate is PAYING or PAID are left alone; every other state, including
        // UNCREATE and UNPAY, is updated.
        QFilter filter = new QFilter("paystate", "not in", Arrays.asList(PayStateEnum.PAYING.getCode(), PayStateEnum.PAID.getCode()));
        updateByCalPerson(PAY_DETAIL, filter, modifyTime, modifier, calPersonStatusMap);
    }

    /**
     * 按核算人员更新算薪数据的停缓发状态
     */
    public static void updateAllotDetailByCalPerson(Date modifyTime, Long modifier, Map<Long, String> calPersonStatusMap) {
        // Passes null as the extra filter, so only the calpersonid condition is built here.
        updateByCalPerson(ALLOT_DETAIL, null, modifyTime, modifier, calPersonStatusMap);
    }

    /**
     * Shared by the pay detail and allocation detail updates. It loads the rows of the entity
     * whose calpersonid is a key of the map, sets each row's onholdstatus to the value for its
     * person, stamps modifier and modifytime, and saves all rows in one update.
     */
    private static void updateByCalPerson(String entity, QFilter filter, Date modifyTime, Long modifier,
        Map<Long, String> calPersonStatusMap) {
        // With no calculation person given, no query or update runs.
        if (calPersonStatusMap == null || calPersonStatusMap.isEmpty()) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
        DynamicObject[] rows = helper.query("id,calpersonid,onholdstatus,modifier,modifytime",
            new QFilter[] {new QFilter("calpersonid", "in", calPersonStatusMap.keySet()), filter});
        for (DynamicObject row : rows) {
            row.set("onholdstatus", calPersonStatusMap.get(row.getLong("calpersonid")));
            row.set("modifier", modifier);
            row.set("modifytime", modifyTime);
        }
        helper.update(rows);
    }

    /**
     * Maps every id to the on-hold code, so the fixed-status methods can reuse the map-based
     * updates.
     */
    private static Map<Long, String> onHoldMap(Set<Long> calTableIds) {
        Map<Long, String> map = new HashMap<>(calTableIds.size());
        calTableIds.forEach(id -> map.put(id, String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode())));
        return map;
    }
}
