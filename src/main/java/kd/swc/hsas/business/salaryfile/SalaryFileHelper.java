/*
 * Fills derived fields on salary file objects in memory, one query per file, without saving them.
 * setEmpposinfo copies the posting record of the chosen depemp, and setManagingScope copies the
 * person's managing scope. setAdminorgVid fills the admin org and its current version, falling
 * back to the adminorg read through empposinfo, so setEmpposinfo should run first when that
 * fallback matters. getUseableSalaryCalsList maps salary calc styles to the orgs allowed to use
 * them.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资档案帮助类
 */
public final class SalaryFileHelper {

    private SalaryFileHelper() {
    }

    /**
     * 设置任职经历：取档案所选人员经历（depemp）对应的任职经历（hrpi_empposorgrel）
     */
    public static void setEmpposinfo(DynamicObject[] salaryFiles) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hrpi_empposorgrel");
        for (DynamicObject salaryFile : salaryFiles) {
            long depEmpId = salaryFile.getLong("depemp.id");
            if (depEmpId == 0) {
                continue;
            }
            // Only the first matching posting record is taken, with id and adminorg, which is the
            // field setAdminorgVid later reads.
            DynamicObject empPosInfo = helper.queryOne("id,adminorg", new QFilter[] {new QFilter("depemp.id", "=", depEmpId)});
            // When no record is found, the file's existing empposinfo value is left in place.
            if (empPosInfo != null) {
                salaryFile.set("empposinfo", empPosInfo);
            }
        }
    }

    /**
     * 设置管理范围：取档案人员所在的管理范围（hrpi_managingscope）
     */
    public static void setManagingScope(DynamicObject[] salaryFiles) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hrpi_managingscope");
        for (DynamicObject salaryFile : salaryFiles) {
            long personId = salaryFile.getLong("person.id");
            if (personId == 0) {
                continue;
            }
            DynamicObject managingScope = helper.queryOne("id", new QFilter[] {new QFilter("person.id", "=", personId)});
            // The field is set even when the query finds nothing, so a file without a scope has it
            // cleared to null.
            salaryFile.set("managingscope", managingScope);
        }
    }

    /**
     * 设置行政组织及其当前版本：档案未填行政组织时取任职经历的行政组织，版本取行政组织（haos_adminorghr）的当前版本
     */
    public static void setAdminorgVid(DynamicObject[] salaryFiles) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("haos_adminorghr");
        for (DynamicObject salaryFile : salaryFiles) {
            // An explicit admin org wins. The posting record's org is used only when adminorg is
            // empty.
            if (salaryFile.getLong("adminorg.id") == 0 && salaryFile.getLong("empposinfo.adminorg.id") != 0) {
                salaryFile.set("adminorg", salaryFile.get("empposinfo.adminorg"));
            }
            long adminOrgId = salaryFile.getLong("adminorg.id");
            if (adminOrgId == 0) {
                continue;
            }
            DynamicObject adminOrgV = helper.queryOne("id", new QFilter[] {new QFilter("boid", "=", adminOrgId),
                new QFilter("iscurrentversion", "=", "1")});
            // When no current version row is found, the admin org id itself is stored as the
            // version id.
            salaryFile.set("adminorgvid", adminOrgV == null ? adminOrgId : adminOrgV.getLong("id"));
        }
    }

    /**
     * 算发薪方式可被哪些组织使用
     *
     * @param orgIds 组织id
     * @param styleIds 算发薪方式id
     * @return key：算发薪方式id，value：可使用它的组织id
     */
    public static Map<Long, Set<Long>> getUseableSalaryCalsList(Set<Long> orgIds, Set<Long> styleIds) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarycalcstyle");
        for (Long orgId : orgIds) {
            QFilter filter = new QFilter("id", "in", styleIds);
            // Each org gets its own base-data filter and its own query, so the cost grows with the
            // number of orgs.
            filter.and(BaseDataServiceHelper.getBaseDataFilter("hsas_salarycalcstyle", orgId));
            for (DynamicObject style : helper.query("id", new QFilter[] {filter})) {
                // The result is inverted to style → orgs. For example, with orgs {1, 2} where
                // style 10 is usable by both, the result is {10: {1, 2}}. Styles usable by no org
                // are absent.
                result.computeIfAbsent(style.getLong("id"), key -> new HashSet<>(16)).add(orgId);
            }
        }
        return result;
    }
}
