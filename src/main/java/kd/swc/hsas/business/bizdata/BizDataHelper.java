/*
 * Helpers for recurring and non-recurring business data tied to salary files. Audited recurring
 * data is loaded into a table keyed by salary file and business item. The validity check and the
 * end-date cutting then work on one cell of that table, treating a null end date as open-ended and
 * both ends as inclusive. Other methods read salary file and payroll group details into maps, and
 * copy salary file fields onto the business data that refers to those files.
 */
package kd.swc.hsas.business.bizdata;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 业务数据常用操作类
 */
public class BizDataHelper {

    /** 业务数据表：定期业务数据、非定期业务数据 */
    private static final String[] BIZDATA_ENTITIES = {"hsas_recurbizdata", "hsas_nonrecurbizdata"};

    /** 业务数据上从薪资档案带出的字段 */
    private static final String[] FILE_FIELDS = {"org", "payrollregion", "payrollgroup", "adminorg", "empgroup"};

    /**
     * 已审核的循环业务数据，按薪资档案id、业务项目id分组
     */
    public Table<Long, Long, List<DynamicObject>> getRecurBizData(Set<Long> salaryFileIds, Set<Long> bizItemIds) {
        Table<Long, Long, List<DynamicObject>> table = HashBasedTable.create();
        // A null or empty id set skips the query and gives an empty table.
        if (salaryFileIds == null || salaryFileIds.isEmpty() || bizItemIds == null || bizItemIds.isEmpty()) {
            return table;
        }
        QFilter filter = new QFilter("salaryfile.id", "in", salaryFileIds);
        filter.and("bizitem.id", "in", bizItemIds);
        // Only rows with auditstatus "C" are loaded.
        filter.and("auditstatus", "=", "C");
        DynamicObject[] datas = new SWCDataServiceHelper("hsas_recurbizdata").query(
            "id,identifynumber,salaryfile,bizitem,bsed,bsled,datasources", new QFilter[] {filter});
        for (DynamicObject data : datas) {
            long salaryFileId = data.getLong("salaryfile.id");
            long bizItemId = data.getLong("bizitem.id");
            // Lists are created lazily, so a file and item pair with no data has no cell, and get
            // returns null for it.
            List<DynamicObject> list = table.get(salaryFileId, bizItemId);
            if (list == null) {
                list = new ArrayList<>(10);
                table.put(salaryFileId, bizItemId, list);
            }
            list.add(data);
        }
        return table;
    }

    /**
     * 与新数据生失效日期重叠且不能自动处理的已有数据的编号。仅最新（生效日期最大）的一条可以自动截断：新数据生效日期＞其生效日期，
     * 且新数据失效日期≥其失效日期（空为无限期）。
     */
    public List<String> getUpdateBsledErrorList(Date newBsed, Date newBsled, List<DynamicObject> oldDatas, String identifyNumber) {
        List<String> errors = new ArrayList<>(10);
        // The record with the new data's own identify number is dropped, so editing a record never
        // conflicts with its older self.
        List<DynamicObject> others = others(oldDatas, identifyNumber);
        DynamicObject latest = null;
        for (DynamicObject old : others) {
            // The strict after keeps the first record read when two share the latest start date.
            // bsed must be non-null on every old record.
            if (latest == null || old.getDate("bsed").after(latest.getDate("bsed"))) {
                latest = old;
            }
        }
        for (DynamicObject old : others) {
            if (!overlaps(old, newBsed, newBsled)) {
                continue;
            }
            Date oldBsled = old.getDate("bsled");
            // Worked cases for old A running 2024-01-01 to open. A new record from 2024-06-01 to
            // open can cut A, so no error. A new start of 2023-12-01 is not after A's start, so it
            // is an error. If A ends 2024-12-31 and the new record ends 2024-09-30, the new end is
            // before A's end, so it is an error. If A is open-ended and the new record has an end,
            // that is an error too. newBsed must be non-null.
            boolean autoCut = old == latest && newBsed.after(old.getDate("bsed"))
                && (newBsled == null || oldBsled != null && !newBsled.before(oldBsled));
            if (!autoCut) {
                errors.add(old.getString("identifynumber"));
            }
        }
        return errors;
    }

    /**
     * 新数据生效后需截断的已有数据：与新数据重叠且生效更早的，失效日期改为新数据生效日期前一天（在给出的对象上修改）
     */
    public List<DynamicObject> dealNeedUpdateBsledData(Table<Long, Long, List<DynamicObject>> recurBizData, DynamicObject newData) {
        // Takes the file, item, dates and identify number from the new record, so its own earlier
        // copy in the table is never cut.
        return dealNeedUpdateBsledData(recurBizData, newData.getLong("salaryfile.id"), newData.getLong("bizitem.id"),
            newData.getDate("bsed"), newData.getDate("bsled"), newData.getString("identifynumber"));
    }

    public List<DynamicObject> dealNeedUpdateBsledData(Table<Long, Long, List<DynamicObject>> recurBizData, Long salaryFileId,
        Long bizItemId, Date bsed, Date bsled) {
        // Passing a null identify number keeps every record in the cell as a candidate for
        // cutting.
        return dealNeedUpdateBsledData(recurBizData, salaryFileId, bizItemId, bsed, bsled, null);
    }

    private List<DynamicObject> dealNeedUpdateBsledData(Table<Long, Long, List<DynamicObject>> recurBizData, Long salaryFileId,
        Long bizItemId, Date bsed, Date bsled, String identifyNumber) {
        List<DynamicObject> updates = new ArrayList<>(10);
        // A null table, or no cell for the file and item, gives no updates.
        List<DynamicObject> oldDatas = recurBizData == null ? null : recurBizData.get(salaryFileId, bizItemId);
        // Without a start date nothing can be cut, so an empty list is returned.
        if (oldDatas == null || bsed == null) {
            return updates;
        }
        // For example, a start of 2024-06-01 gives 2024-05-31 as the new end of the older records.
        Date newOldBsled = SWCDateTimeUtils.getBeforeDay(bsed);
        for (DynamicObject old : others(oldDatas, identifyNumber)) {
            // Records starting on or after the new start are left alone. Cut records are changed
            // in place inside the table and returned; saving them is up to the caller.
            if (old.getDate("bsed").before(bsed) && overlaps(old, bsed, bsled)) {
                old.set("bsled", newOldBsled);
                updates.add(old);
            }
        }
        return updates;
    }

    private static List<DynamicObject> others(List<DynamicObject> oldDatas, String identifyNumber) {
        List<DynamicObject> others = new ArrayList<>(oldDatas.size());
        for (DynamicObject old : oldDatas) {
            // A null identify number keeps every record; otherwise only the record with that exact
            // number is dropped.
            if (identifyNumber == null || !SWCStringUtils.equals(identifyNumber, old.getString("identifynumber"))) {
                others.add(old);
            }
        }
        return others;
    }

    /** 日期区间（含两端，失效日期空为无限期）是否重叠 */
    private static boolean overlaps(DynamicObject old, Date bsed, Date bsled) {
        Date oldBsled = old.getDate("bsled");
        // Both ends count. An old record ending 2024-05-31 does not overlap a new one starting
        // 2024-06-01, but one ending 2024-06-01 does.
        return (bsled == null || !old.getDate("bsed").after(bsled)) && (oldBsled == null || !oldBsled.before(bsed));
    }

    /**
     * 人员在薪资核算组下的薪资档案信息，按人员id（文本）；一人多档案时取已审核的
     */
    public Map<String, Map<String, Object>> getSalaryFileIdByPayRollGrpId(Set<Long> personIds, Long payRollGroupId) {
        // Keys are person ids as text. A person with no salary file in the group has no key.
        Map<String, Map<String, Object>> salaryFileMap = new HashMap<>(personIds.size());
        QFilter filter = new QFilter("person.id", "in", personIds);
        filter.and("payrollgroup.id", "=", payRollGroupId);
        DynamicObject[] salaryFiles = new SWCDataServiceHelper("hsas_salaryfile").query(
            "id,number,status,person,org,payrollregion,payrollgroup,adminorg,empgroup", new QFilter[] {filter});
        for (DynamicObject salaryFile : salaryFiles) {
            String personId = String.valueOf(salaryFile.getLong("person.id"));
            Map<String, Object> held = salaryFileMap.get(personId);
            // Once an audited ("C") file is held for a person, later files are skipped. Otherwise
            // each file read overwrites the last, so when no file is audited the last one read
            // wins.
            if (held != null && "C".equals(held.get("status"))) {
                continue;
            }
            // Each entry holds the file's id, number, status and the ids of its org, payroll
            // region, payroll group, admin org and employee group. The key names are fixed strings
            // that callers read.
            Map<String, Object> info = new HashMap<>(16);
            info.put("salaryFileId", salaryFile.getLong("id"));
            info.put("salaryFileNumber", salaryFile.getString("number"));
            info.put("status", salaryFile.getString("status"));
            info.put("orgId", salaryFile.getLong("org.id"));
            info.put("payRollRegionId", salaryFile.getLong("payrollregion.id"));
            info.put("payRollGroupId", salaryFile.getLong("payrollgroup.id"));
            info.put("adminOrgId", salaryFile.getLong("adminorg.id"));
            info.put("empGroupId", salaryFile.getLong("empgroup.id"));
            salaryFileMap.put(personId, info);
        }
        return salaryFileMap;
    }

    /**
     * The payroll group's managing org: its id under "payRollGroupId" and its name under "payRollGroupName"; empty when the
     * group or its org is not found.
     */
    public Map<String, Object> getPayRollGroupOrgId(Long payRollGroupId) {
        Map<String, Object> info = new HashMap<>(4);
        // The group is read with its org only, so the name comes from the org reference.
        DynamicObject payRollGroup = new SWCDataServiceHelper("hsas_payrollgrp").queryOne("id,org", payRollGroupId);
        DynamicObject org = payRollGroup == null ? null : payRollGroup.getDynamicObject("org");
        if (org != null) {
            // The key "payRollGroupId" holds the org's id, not the group's.
            info.put("payRollGroupId", org.getLong("id"));
            info.put("payRollGroupName", org.getString("name"));
        }
        return info;
    }

    /**
     * 将薪资档案的组织、薪酬国别、核算组、行政组织、人员组更新到引用该档案的业务数据上
     *
     * @param salaryFiles 保存后的薪资档案
     */
    public void updateFileInfoInBizDataTab(DynamicObject[] salaryFiles) {
        if (salaryFiles == null || salaryFiles.length == 0) {
            return;
        }
        Map<Long, DynamicObject> fileMap = new HashMap<>(salaryFiles.length);
        for (DynamicObject salaryFile : salaryFiles) {
            // A record that carries a salaryfile reference maps under that file's id. A value of 0
            // falls back to the record's own id. A later record with the same id replaces an
            // earlier one.
            long fileId = salaryFile.getLong("salaryfile.id");
            fileMap.put(fileId == 0 ? salaryFile.getLong("id") : fileId, salaryFile);
        }
        for (String entityName : BIZDATA_ENTITIES) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
            // Rows are matched on the map's keys, so each one found has a file in the map and the
            // lookup below is not null.
            DynamicObject[] bizDatas = helper.query("id,salaryfile," + String.join(",", FILE_FIELDS),
                new QFilter[] {new QFilter("salaryfile.id", "in", fileMap.keySet())});
            if (bizDatas.length == 0) {
                continue;
            }
            for (DynamicObject bizData : bizDatas) {
                DynamicObject salaryFile = fileMap.get(bizData.getLong("salaryfile.id"));
                for (String field : FILE_FIELDS) {
                    // Each field in FILE_FIELDS is copied as a whole value, so the business data
                    // ends up with the same references as the salary file.
                    bizData.set(field, salaryFile.get(field));
                }
            }
            // Each entity is written in one batch. Entities with no matching rows were skipped
            // above.
            helper.update(bizDatas);
        }
    }
}
