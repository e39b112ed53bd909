/*
 * Fills and checks payroll approval bills (hsas_approvebill). Static setters turn comma-separated
 * id strings into the bill's multi-select task and payroll group fields, and getCalTask reads the
 * task ids back. validateGrpPerm reuses getCalTask to walk from each bill to its tasks, then to
 * their payroll groups and those groups' orgs, for a permission check. The instance methods derive
 * a default bill name and pay date, count persons on rejected bills and load the persons named on
 * bills. Each method reads what it needs itself, and no state is kept between calls.
 */
package kd.swc.hsas.business.cal.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.swc.hsas.common.enums.HSASErrInfoEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪酬核算审批单
 */
public class HSASCalApproveBillHelper {

    /**
     * The calculation task entity, shared by several queries below.
     */
    private static final String TASK_ENTITY = "hsas_calpayrolltask";

    /**
     * 核算人员未废弃的发放明细id，按核算人员id；a person with no pay detail has no key.
     */
    public static Map<Long, Set<Long>> queryPayDetails(Set<Long> calPersonIds) {
        QFilter filter = new QFilter("calpersonid", "in", calPersonIds);
        filter.and(new QFilter("abandonedstatus", "=", Boolean.FALSE));
        DynamicObject[] payDetails = new SWCDataServiceHelper("hsas_paydetail").query("id,calpersonid", new QFilter[] {filter});
        Map<Long, Set<Long>> result = new HashMap<>(16);
        for (DynamicObject payDetail : payDetails) {
            // A LinkedHashSet keeps each person's detail ids in query order and drops repeats.
            result.computeIfAbsent(payDetail.getLong("calpersonid"), key -> new LinkedHashSet<>()).add(payDetail.getLong("id"));
        }
        return result;
    }

    /**
     * 审批单的计算任务（多选）取自逗号分隔的任务id；every id must name a calculation task.
     */
    public static void setCalTasks(DynamicObject approveBill, String calTaskIdStr) {
        // Blank pieces are skipped and the rest must parse as long, so "12, 34,," gives [12, 34].
        // Any other text throws NumberFormatException before any query.
        List<Long> taskIds = toIds(calTaskIdStr);
        DynamicObject[] tasks = new SWCDataServiceHelper(TASK_ENTITY).query("id,number,name", new QFilter[] {new QFilter("id", "in", taskIds)});
        // Repeated ids are counted once, so "12,12" passes when task 12 exists. Any id without a
        // task makes the counts differ: the whole input string goes into the error and the bill is
        // left unchanged.
        if (tasks.length != new HashSet<>(taskIds).size()) {
            throw new KDException(new ErrorCode(HSASErrInfoEnum.COMMON_SYSTEM_ERROR.getErrCode(),
                    HSASErrInfoEnum.COMMON_SYSTEM_ERROR.getMsg(ResManager.loadKDString("核算任务不存在：{0}。", "HSASCalApproveBillHelper_0",
                    "swc-hsas-business", calTaskIdStr))));
        }
        // The task field is replaced, not appended to.
        setMulBasedata(approveBill, "caltasks", tasks);
    }

    /**
     * 审批单的薪资核算组（多选）取自逗号分隔的核算组id
     */
    public static void setPayRollGroups(DynamicObject approveBill, String payRollGroupStr) {
        // A blank string leaves the bill's payroll groups as they were. Unlike setCalTasks, ids
        // without a group are simply left out.
        if (SWCStringUtils.isEmpty(payRollGroupStr)) {
            return;
        }
        DynamicObject[] groups = new SWCDataServiceHelper("hsas_payrollgrp").query("id,number,name",
                new QFilter[] {new QFilter("id", "in", toIds(payRollGroupStr))});
        setMulBasedata(approveBill, "payrollgroups", groups);
    }

    private static void setMulBasedata(DynamicObject bill, String property, DynamicObject[] values) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(property);
        // Clearing first makes each call replace the selection. Each new row holds both the loaded
        // object and its id.
        rows.clear();
        for (DynamicObject value : values) {
            DynamicObject row = rows.addNew();
            row.set("fbasedataid", value);
            row.set("fbasedataid_id", value.getLong("id"));
        }
    }

    private static List<Long> toIds(String ids) {
        return Arrays.stream(ids.split(",")).map(String::trim).filter(id -> !id.isEmpty()).map(Long::valueOf).collect(Collectors.toList());
    }

    /**
     * 审批单的计算任务id
     */
    public static List<Long> getCalTask(DynamicObject approveBill) {
        List<Long> taskIds = new ArrayList<>(4);
        for (DynamicObject row : approveBill.getDynamicObjectCollection("caltasks")) {
            // Takes the id of the referenced object and falls back to the fbasedataid_id column
            // when that gives 0.
            long taskId = row.getLong("fbasedataid.id");
            taskIds.add(taskId != 0L ? taskId : row.getLong("fbasedataid_id"));
        }
        return taskIds;
    }

    /**
     * 默认审批单名称：组织名称_创建时间
     */
    public String createDefaultBillName(String orgName, Date date) {
        // Gives the org name, an underscore and 14 digits (year, month, day, hour, minute,
        // second). Locale.ROOT keeps the digits independent of the user's locale, and a new
        // formatter per call avoids sharing a SimpleDateFormat between threads.
        return orgName + "_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(date);
    }

    /**
     * 依据计算任务设置审批单的发薪日期：the pay date of the tasks when they share one.
     */
    public void afterSetBillData(DynamicObject approveBill, List<Long> calTaskIds) {
        DynamicObject[] tasks = new SWCDataServiceHelper(TASK_ENTITY).query("id,payDate", new QFilter[] {new QFilter("id", "in", calTaskIds)});
        // Null pay dates are ignored. A single distinct date is copied to the bill, while no date
        // or several different dates set the bill's pay date to null.
        Set<Date> payDates = Arrays.stream(tasks).map(task -> task.getDate("payDate")).filter(d -> d != null).collect(Collectors.toSet());
        approveBill.set("paydate", payDates.size() == 1 ? payDates.iterator().next() : null);
    }

    /**
     * 计算任务下审批不通过（"E"）的审批单中的核算人员及其分录数；those whose entries were reset (auditstatus "0")
     * go into unAuditCalPersonMap as well.
     */
    public Map<Long, Integer> getNotPassCalPersonIds(List<Long> calTaskIds, Map<Long, Integer> unAuditCalPersonMap) {
        Map<Long, Integer> calPersonMap = new HashMap<>(16);
        if (calTaskIds == null || calTaskIds.isEmpty()) {
            return calPersonMap;
        }
        // Only bills in status E whose task selection includes any of the given tasks are read.
        QFilter filter = new QFilter("billstatus", "=", "E");
        filter.and(new QFilter("caltasks.fbasedataid.id", "in", calTaskIds));
        DynamicObject[] bills = new SWCDataServiceHelper("hsas_approvebill").query("id,calentryentity", new QFilter[] {filter});
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("calentryentity")) {
                long calPersonId = entry.getLong("calpersonid");
                // Counts entries per person across all matching bills, so a person on two rejected
                // bills maps to 2. unAuditCalPersonMap is written only for entries with audit
                // status "0", and it must be non-null whenever such an entry exists.
                calPersonMap.merge(calPersonId, 1, Integer::sum);
                if ("0".equals(entry.getString("auditstatus"))) {
                    unAuditCalPersonMap.merge(calPersonId, 1, Integer::sum);
                }
            }
        }
        return calPersonMap;
    }

    /**
     * 审批单分录中的核算人员
     */
    public DynamicObject[] getNeedUpdateCalPersonList(List<Long> approveBillIds, SWCDataServiceHelper calHelper) {
        DynamicObject[] bills = new SWCDataServiceHelper("hsas_approvebill").query("id,calentryentity.calpersonid",
                new QFilter[] {new QFilter("id", "in", approveBillIds)});
        // A set removes persons listed on several bills before the second query.
        Set<Long> calPersonIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            bill.getDynamicObjectCollection("calentryentity").forEach(entry -> calPersonIds.add(entry.getLong("calpersonid")));
        }
        // Reads id and calstatus of the persons through the caller's helper, which determines the
        // entity queried.
        return calHelper.query("id,calstatus", new QFilter[] {new QFilter("id", "in", calPersonIds)});
    }

    /**
     * 当前用户对审批单的核算组是否都有该权限项：a bill passes when the user holds the item in the org of every
     * payroll group of its calculation tasks.
     */
    public static Map<Long, Boolean> validateGrpPerm(String permItemId, List<Long> approveBillIds) {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject[] bills = new SWCDataServiceHelper("hsas_approvebill").query("id,caltasks", new QFilter[] {new QFilter("id", "in", approveBillIds)});
        Map<Long, Boolean> result = new HashMap<>(approveBillIds.size());
        for (Long approveBillId : approveBillIds) {
            // Every requested bill starts as allowed, so ids with no bill found stay true.
            result.put(approveBillId, Boolean.TRUE);
        }
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper(TASK_ENTITY);
        SWCDataServiceHelper groupHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        for (DynamicObject bill : bills) {
            // Tasks are queried once per bill, and each payroll group is loaded with its own call
            // per task.
            DynamicObject[] tasks = taskHelper.query("id,payrollgroup", new QFilter[] {new QFilter("id", "in", getCalTask(bill))});
            for (DynamicObject task : tasks) {
                DynamicObject group = groupHelper.queryOne(task.getLong("payrollgroup.id"));
                // A task whose group cannot be loaded is checked against org 0.
                long orgId = group == null ? 0L : group.getLong("org.id");
                // Any result other than 1 denies the bill. One failing task is enough, and later
                // tasks cannot reset it.
                if (PermissionServiceHelper.checkPermission(userId, orgId, "hsas", "hsas_approvebill", permItemId) != 1) {
                    result.put(bill.getLong("id"), Boolean.FALSE);
                }
            }
        }
        return result;
    }
}
