/*
 * Maintains hsas_empposorgrel: one header per salary file, with an entry row for each linked work
 * role that holds its pay start date, pay end date, pay status and main flag. Callers can read the
 * main work roles of valid file versions, find relation headers by work role, and group their
 * entries into date maps keyed by work role. saveEmpPosOrgRel upserts headers and entries from
 * plain maps and saves them in a single operation call. getMaxDate and getDateDay supply the
 * day-level dates that the callers store.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 薪资档案关联组织团队信息（hsas_empposorgrel：薪资档案 salaryfile，分录 entryentity 为岗位 workrole、是否主要岗位 ismainworkrole、
 * 算薪开始日期 paystartdate、算薪结束日期 payenddate、算薪状态 paystatus）帮助类
 */
public final class SalaryFileEmpPosOrgRelHelper {

    private static final String EMPPOSORGREL = "hsas_empposorgrel";

    /**
     * A fixed far-future date that stands for an open pay end date.
     */
    private static final Date MAX_DATE = new GregorianCalendar(2999, Calendar.DECEMBER, 31).getTime();

    private SalaryFileEmpPosOrgRelHelper() {
    }

    public static Date getMaxDate() {
        // A new Date is returned each time, so a caller that mutates it cannot change the shared
        // constant.
        return new Date(MAX_DATE.getTime());
    }

    public static Date getDateDay(Date date) {
        // Normalises to the day through SWCDateTimeUtils.getDayDate, so stored start and end dates
        // compare at day level.
        return SWCDateTimeUtils.getDayDate(date);
    }

    /**
     * 前台保存时是否校验岗位算薪日期重叠：薪资档案参数（hsas_salaryfileparam）的 validatedepempdate，未设置时校验
     */
    public static boolean isValidateDepEmpDateForFronted() {
        DynamicObject[] params = new SWCDataServiceHelper("hsas_salaryfileparam").query("validatedepempdate", new QFilter[0]);
        // Only the first parameter row is read. No row, or a null value, counts as true, so
        // validation runs unless it is explicitly set to false.
        return params.length == 0 || params[0].get("validatedepempdate") == null || params[0].getBoolean("validatedepempdate");
    }

    /**
     * 薪资档案各有效版本的主要岗位
     *
     * @param salaryFileBoIds 薪资档案boid
     * @return key：薪资档案boid，value：主要岗位（人员经历）id
     */
    public static Map<Long, Set<Long>> getMainWorkRoleBySalaryFileIds(Collection<Long> salaryFileBoIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        // Only versions whose datastatus is in SWCHisBaseConstants.getValidStatus() are read, so a
        // boid can yield several depemp ids across its versions.
        DynamicObject[] salaryFiles = helper.query("id,boid,depemp", new QFilter[] {new QFilter("boid", "in", salaryFileBoIds),
            new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus())});
        Map<Long, Set<Long>> result = new HashMap<>(16);
        for (DynamicObject salaryFile : salaryFiles) {
            // Versions with no depemp are skipped, and a boid with none is absent from the result.
            if (salaryFile.getLong("depemp.id") != 0) {
                result.computeIfAbsent(salaryFile.getLong("boid"), key -> new HashSet<>(16)).add(salaryFile.getLong("depemp.id"));
            }
        }
        return result;
    }

    /**
     * 关联了这些岗位的组织团队信息
     */
    public static List<DynamicObject> getEmpPosOrgRelByDepEmpId(Set<Long> depEmpIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(EMPPOSORGREL);
        // This returns whole headers, including entries for work roles outside depEmpIds, so
        // getEmpDepDateMap filters again. Arrays.asList gives a fixed-size list.
        return Arrays.asList(helper.query("id,salaryfile,entryentity", new QFilter[] {new QFilter("entryentity.workrole.id", "in", depEmpIds)}));
    }

    /**
     * 按岗位分组的算薪日期
     *
     * @return key：岗位id，value：workRoleId、workRoleNumber、salaryFileId、salaryFileNumber、payStartDate、payEndDate
     */
    public static Map<Long, List<Map<String, Object>>> getEmpDepDateMap(List<DynamicObject> empPosOrgRels, Set<Long> depEmpIds) {
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(16);
        for (DynamicObject empPosOrgRel : empPosOrgRels) {
            for (DynamicObject entry : empPosOrgRel.getDynamicObjectCollection("entryentity")) {
                long workRoleId = entry.getLong("workrole.id");
                // Entries for other work roles on the same header are ignored.
                if (!depEmpIds.contains(workRoleId)) {
                    continue;
                }
                Map<String, Object> data = new HashMap<>(8);
                data.put("workRoleId", workRoleId);
                data.put("workRoleNumber", entry.getString("workrole.number"));
                data.put("salaryFileId", empPosOrgRel.getLong("salaryfile.id"));
                data.put("salaryFileNumber", empPosOrgRel.getString("salaryfile.number"));
                data.put("payStartDate", entry.getDate("paystartdate"));
                data.put("payEndDate", entry.getDate("payenddate"));
                // A work role linked from several files collects one map per entry, which lets
                // callers compare their pay date ranges.
                result.computeIfAbsent(workRoleId, key -> new ArrayList<>(10)).add(data);
            }
        }
        return result;
    }

    /**
     * 保存薪资档案的关联组织团队信息：岗位未关联时新增一行；已关联时更新主要岗位标记与算薪状态，
     * 停发且需更新算薪结束日期（isStopPayEndDate 为 1）时算薪结束日期取档案生效日期前一天
     *
     * @param datas salaryFileId：薪资档案boid，workRoles：workRole、workRoleId、isMainWorkRole、payStartDate、
     *              salaryFileBsed、isStopPayEndDate、payEndDate、payStatus
     */
    @SuppressWarnings("unchecked")
    public static OperationResult saveEmpPosOrgRel(List<Map<String, Object>> datas) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(EMPPOSORGREL);
        List<DynamicObject> rels = new ArrayList<>(datas.size());
        for (Map<String, Object> data : datas) {
            Long salaryFileId = (Long) data.get("salaryFileId");
            // One query per salary file finds its existing header. At most one header per file is
            // assumed, because queryOne returns a single row.
            DynamicObject rel = helper.queryOne("id,salaryfile,entryentity", new QFilter[] {new QFilter("salaryfile.id", "=", salaryFileId)});
            if (rel == null) {
                // With no header yet, a new one is built. It points to the salary file by id, and
                // its number is read from the stored file, or null when that file is not found.
                rel = helper.generateEmptyDynamicObject();
                DynamicObject salaryFile = new SWCDataServiceHelper("hsas_salaryfile").generateEmptyDynamicObject();
                DynamicObject stored = new SWCDataServiceHelper("hsas_salaryfile").queryOne("id,number", salaryFileId);
                salaryFile.set("id", salaryFileId);
                salaryFile.set("number", stored == null ? null : stored.getString("number"));
                rel.set("salaryfile", salaryFile);
            }
            DynamicObjectCollection entries = rel.getDynamicObjectCollection("entryentity");
            for (Map<String, Object> workRole : (List<Map<String, Object>>) data.get("workRoles")) {
                // The cast needs a non-null Long. A missing workRoleId fails here with an unboxing
                // exception.
                long workRoleId = (Long) workRole.get("workRoleId");
                // Entries are matched by work-role id, and the first match is the one updated.
                DynamicObject entry = entries.stream().filter(row -> row.getLong("workrole.id") == workRoleId).findFirst().orElse(null);
                // Only a newly added entry takes payStartDate and payEndDate from the input. An
                // existing entry keeps its stored dates.
                if (entry == null) {
                    entry = entries.addNew();
                    entry.set("workrole", workRole.get("workRole"));
                    entry.set("paystartdate", workRole.get("payStartDate"));
                    entry.set("payenddate", workRole.get("payEndDate"));
                }
                // The main flag and the pay status are refreshed on every matched or new entry.
                entry.set("ismainworkrole", "1".equals(workRole.get("isMainWorkRole")));
                entry.set("paystatus", workRole.get("payStatus"));
                // Stop-pay overrides the end date on both new and existing entries. For example, a
                // salaryFileBsed of the 10th gives a payenddate of the 9th.
                if ("1".equals(workRole.get("isStopPayEndDate"))) {
                    entry.set("payenddate", SWCDateTimeUtils.addDay((Date) workRole.get("salaryFileBsed"), -1L));
                }
            }
            rels.add(rel);
        }
        OperateOption option = OperateOption.create();
        // The operation variable isValidate is set to "false" for the save below.
        option.setVariableValue("isValidate", "false");
        // All headers are saved in one local save operation, and its result is returned to the
        // caller.
        return new OperationServiceImpl().localInvokeOperation("save", rels.toArray(new DynamicObject[0]), option);
    }

}
