/*
 * Collects the person-side ids behind salary files and rebuilds two derived tables from the
 * current version of each file. getSalaryFileMultiEntityPkIds reads the operation's data entities
 * and groups their person, employee and depemp references by target entity.
 * refreshSalaryFileEmpAndScope loads the file rows, deletes and recreates their
 * hsas_filemanagingscope rows, and then passes each file's depemp to
 * SalaryFileEmpPosOrgRelHelper.saveEmpPosOrgRel as its main work role. The scope rows are deleted
 * and saved before the work-role save runs.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资档案服务：档案背后的人员数据、核算人员和管理范围中间表
 */
public final class SWCSalaryFileServiceHelper {

    private SWCSalaryFileServiceHelper() {
    }

    /**
     * 操作的薪资档案背后的人员数据
     *
     * @return key：实体标识（计薪人员 hsas_personhr、员工 hsas_employee、人员经历 hsas_depemp），value：数据id
     */
    public static Map<String, List<Long>> getSalaryFileMultiEntityPkIds(EndOperationTransactionArgs args) {
        // The order of these puts fixes the key order of the returned LinkedHashMap: person, then
        // employee, then depemp.
        Map<String, String> entityFields = new LinkedHashMap<>(4);
        entityFields.put("hsas_personhr", "person.id");
        entityFields.put("hsas_employee", "employee.id");
        entityFields.put("hsas_depemp", "depemp.id");
        Map<String, List<Long>> result = new LinkedHashMap<>(4);
        // Every entity is scanned against all data entities. For example, two files with person 5
        // and 5, employee 0 and 0, and depemp 7 and 8 give {hsas_personhr: [5], hsas_depemp: [7,
        // 8]}.
        for (Map.Entry<String, String> entityField : entityFields.entrySet()) {
            List<Long> pkIds = new ArrayList<>(10);
            for (DynamicObject salaryFile : args.getDataEntities()) {
                long pkId = salaryFile.getLong(entityField.getValue());
                // A value of 0 means the reference is empty. The contains check drops duplicates
                // and keeps first-seen order, at a cost linear in the list size for each lookup.
                if (pkId != 0 && !pkIds.contains(pkId)) {
                    pkIds.add(pkId);
                }
            }
            // An entity with no ids is left out, so the map can be empty, but it is never null.
            if (!pkIds.isEmpty()) {
                result.put(entityField.getKey(), pkIds);
            }
        }
        return result;
    }

    /**
     * 按薪资档案当前版本刷新核算人员（关联组织团队信息中的主要岗位）和管理范围中间表（hsas_filemanagingscope）
     *
     * @param salaryFileIds 薪资档案boid
     * @param isStopPayEndDate 停发时是否以档案生效日期前一天结束主要岗位的算薪
     */
    public static void refreshSalaryFileEmpAndScope(List<Long> salaryFileIds, boolean isStopPayEndDate) {
        // Null or empty input returns before anything is deleted, so existing scope rows stay as
        // they are.
        if (salaryFileIds == null || salaryFileIds.isEmpty()) {
            return;
        }
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        Map<Long, DynamicObject> currentFiles = new HashMap<>(16);
        // This query keys its rows by row id, which covers callers that pass version ids.
        for (DynamicObject salaryFile : fileHelper.query("id,boid,depemp,managingscope,bsed,bsled,paystatus",
                new QFilter[] {new QFilter("id", "in", salaryFileIds)})) {
            currentFiles.put(salaryFile.getLong("id"), salaryFile);
        }
        // This query keys the current version of each boid in the list by that boid. It replaces
        // any earlier entry under the same key, so a boid always maps to its current version.
        for (DynamicObject salaryFile : fileHelper.query("id,boid,depemp,managingscope,bsed,bsled,paystatus",
                new QFilter[] {new QFilter("boid", "in", salaryFileIds), new QFilter("iscurrentversion", "=", "1")})) {
            currentFiles.put(salaryFile.getLong("boid"), salaryFile);
        }
        SWCDataServiceHelper scopeHelper = new SWCDataServiceHelper("hsas_filemanagingscope");
        // All scope rows for the passed ids are removed first. A file that no longer has a
        // managing scope therefore ends up with no row.
        scopeHelper.deleteByFilter(new QFilter[] {new QFilter("salaryfile", "in", salaryFileIds)});
        List<DynamicObject> scopes = new ArrayList<>(10);
        List<Map<String, Object>> empDatas = new ArrayList<>(10);
        for (Map.Entry<Long, DynamicObject> entry : currentFiles.entrySet()) {
            DynamicObject salaryFile = entry.getValue();
            if (salaryFile.getLong("managingscope.id") != 0) {
                DynamicObject scope = scopeHelper.generateEmptyDynamicObject();
                // The row is linked by the map key, which is the id or boid that the file was
                // matched by.
                scope.set("salaryfile", entry.getKey());
                scope.set("managingscope", salaryFile.getLong("managingscope.id"));
                scopes.add(scope);
            }
            DynamicObject depEmp = salaryFile.getDynamicObject("depemp");
            // A file without depemp still gets its scope row, but it gets no work-role data.
            if (depEmp == null) {
                continue;
            }
            Date bsed = SalaryFileEmpPosOrgRelHelper.getDateDay(salaryFile.getDate("bsed"));
            // An empty bsled means open-ended, so the far-future maximum date is used as the pay
            // end date.
            Date bsled = salaryFile.getDate("bsled") == null ? SalaryFileEmpPosOrgRelHelper.getMaxDate()
                : SalaryFileEmpPosOrgRelHelper.getDateDay(salaryFile.getDate("bsled"));
            Map<String, Object> workRole = new HashMap<>(16);
            workRole.put("workRole", depEmp);
            workRole.put("workRoleId", depEmp.getLong("id"));
            workRole.put("isMainWorkRole", "1");
            workRole.put("payStartDate", bsed);
            workRole.put("salaryFileBsed", bsed);
            // The flag becomes "1" only when the caller asks for it and the file's paystatus is
            // "0". With true and paystatus "1", it stays "0" and payEndDate is kept.
            workRole.put("isStopPayEndDate", isStopPayEndDate && "0".equals(salaryFile.getString("paystatus")) ? "1" : "0");
            workRole.put("payEndDate", bsled);
            workRole.put("payStatus", salaryFile.getString("paystatus"));
            List<Map<String, Object>> workRoles = new ArrayList<>(1);
            workRoles.add(workRole);
            Map<String, Object> data = new HashMap<>(4);
            data.put("salaryFileId", entry.getKey());
            data.put("workRoles", workRoles);
            empDatas.add(data);
        }
        // The save runs even for an empty list. Work-role data goes out only when at least one
        // file had a depemp.
        scopeHelper.save(scopes);
        if (!empDatas.isEmpty()) {
            SalaryFileEmpPosOrgRelHelper.saveEmpPosOrgRel(empDatas);
        }
    }
}
