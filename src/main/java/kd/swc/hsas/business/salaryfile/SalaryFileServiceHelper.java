/*
 * Generates one person change record per salary file version at that version's effective date
 * (bsed), replacing any earlier record for the same file and date. Files without bsed are skipped
 * and reported by number in the returned map. Deletions happen file by file inside the loop, while
 * all new records are saved together at the end.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.personchange.PersonChangeService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资档案服务
 */
public final class SalaryFileServiceHelper {

    private SalaryFileServiceHelper() {
    }

    /**
     * 为生效的薪资档案（版本）生成人员变动（hsas_personchange）：每个档案在其生效日期一条，重复生成时覆盖；
     * 没有生效日期的档案不生成，并在结果中提示
     *
     * @return success：是否全部生成，message：未生成的提示
     */
    public static Map<String, Object> genPersonChangeForSalaryFile(List<DynamicObject> salaryFiles) {
        Map<String, Object> result = new HashMap<>(4);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_personchange");
        List<DynamicObject> changes = new ArrayList<>(salaryFiles.size());
        List<String> failNumbers = new ArrayList<>(10);
        for (DynamicObject salaryFile : salaryFiles) {
            // Changes are keyed by boid, and the row id is used only when boid is 0, so all
            // versions of one file share a key.
            long fileId = salaryFile.getLong("boid") != 0 ? salaryFile.getLong("boid") : salaryFile.getLong("id");
            if (salaryFile.getDate("bsed") == null) {
                failNumbers.add(salaryFile.getString("number"));
                continue;
            }
            // Deleting by file and change date before creating the new record means repeated runs
            // for a version leave exactly one record on that date.
            QFilter filter = new QFilter("salaryfile.id", "=", fileId).and(new QFilter("changedate", "=", salaryFile.getDate("bsed")));
            helper.deleteByFilter(new QFilter[] {filter});
            DynamicObject change = PersonChangeService.newPersonChange(fileId, salaryFile, salaryFile.getDate("bsed"));
            // The version row id is recorded separately from the file key set on the change.
            change.set("salaryfilev", salaryFile.getLong("id"));
            change.set("paystatus", salaryFile.get("paystatus"));
            changes.add(change);
        }
        helper.save(changes);
        // success is true only when no file was skipped. message exists only otherwise, and it
        // joins the skipped numbers with "、".
        result.put("success", failNumbers.isEmpty());
        if (!failNumbers.isEmpty()) {
            result.put("message", ResManager.loadKDString("档案{0}未填写生效日期，未生成人员变动。", "SalaryFileServiceHelper_0",
                "swc-hsas-business", String.join("、", failNumbers)));
        }
        return result;
    }
}
