/*
 * Turns person change log rows into person change records. For each log it loads the salary file
 * and deletes any earlier change with the same non-zero bizdataid. It then saves a new change
 * built by PersonChangeService.newPersonChange and sets the log's status to "1". A missing file
 * sets the log to "3" with an error text instead. All logs are saved together in one update at the
 * end.
 */
package kd.swc.hsas.business.personchange;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 人员变动日志（hsas_personchangelog）帮助类；日志状态：0 未生成，1 已生成，2 生成中，3 生成失败
 */
public final class PersonChangeLogHelper {

    private PersonChangeLogHelper() {
    }

    /**
     * 按变动日志生成人员变动（hsas_personchange）：同一业务数据的变动重复生成时覆盖；档案不存在时日志记为失败
     *
     * @param changeLogs 变动日志
     * @param userId 操作人
     */
    public static void generatePersonChange(DynamicObject[] changeLogs, Long userId) {
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        SWCDataServiceHelper changeHelper = new SWCDataServiceHelper("hsas_personchange");
        SWCDataServiceHelper logHelper = new SWCDataServiceHelper("hsas_personchangelog");
        for (DynamicObject changeLog : changeLogs) {
            long fileId = changeLog.getLong("salaryfile.id");
            DynamicObject salaryFile = fileHelper.queryOne("id,person,org,payrollgroup", fileId);
            if (salaryFile == null) {
                // The log is still saved by the final update, so the failure status and message
                // are stored.
                changeLog.set("status", "3");
                changeLog.set("errormsg", ResManager.loadKDString("薪资档案不存在，无法生成人员变动。", "PersonChangeLogHelper_0",
                    "swc-hsas-business"));
                continue;
            }
            // The second condition stops a log with bizdataid 0 from deleting every other change
            // that also has bizdataid 0.
            changeHelper.deleteByFilter(new QFilter[] {new QFilter("bizdataid", "=", changeLog.getLong("bizdataid"))
                .and(new QFilter("bizdataid", "!=", 0L))});
            DynamicObject change = PersonChangeService.newPersonChange(fileId, salaryFile, changeLog.get("changedate"));
            change.set("action", changeLog.get("action"));
            change.set("salaryadjustrsn", changeLog.get("salaryadjustrsn"));
            change.set("bizdataid", changeLog.get("bizdataid"));
            change.set("bizdatacode", changeLog.get("bizdatacode"));
            change.set("creator", userId);
            change.set("createtime", new Date());
            changeHelper.save(change);
            changeLog.set("status", "1");
            // Clears an error text that an earlier failure may have left on the log.
            changeLog.set("errormsg", null);
        }
        logHelper.update(changeLogs);
    }
}
