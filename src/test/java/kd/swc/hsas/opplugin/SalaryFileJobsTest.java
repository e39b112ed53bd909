/*
 * Drives salary-file operations through JSON case files with Cases, one or more per test, and
 * checks both the stored records and the per-key message lists. Some messages are warnings rather
 * than refusals: a record can carry a message and still be written. That is why each test checks
 * the store as well as the errors. Where a test reads rows by position, as with get(0) or get(1),
 * it relies on the order in which the store returns them.
 */
package kd.swc.hsas.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class SalaryFileJobsTest {

    @Test
    void saveFillsFileAndScopeAndRefusesWrongPersonGroup() {
        Cases run = Cases.run("salaryfile/save.json");
        JSONObject file = run.stored("hsas_salaryfile", 1);
        // Save fills file 1's position info and its administrative org version.
        assertEquals(61L, file.getJSONObject("empposinfo").getLongValue("id"));
        assertEquals(112L, file.getLongValue("adminorgvid"));
        // Row 2 is stored, yet it also gets a message below, so that message does not block the
        // save.
        assertEquals(22L, run.stored("hsas_salaryfile", 2).getJSONObject("person").getLongValue("id"));
        assertEquals(List.of("所填写的“计薪人员组”的所属业务类型不是算发薪管理，请重新填写。"), run.errors(3));
        // Row 3, refused for its person group, is missing from the store.
        assertNull(run.stored("hsas_salaryfile", 3));
        assertEquals(List.of("Wu（null）：未维护证件信息，请及时补充。"), run.errors(2));
        // Only the first stored scope row is checked.
        assertEquals(65L, run.stored("hsas_filemanagingscope").get(0).getLongValue("managingscope"));
        // The expected text holds the literal word null, and the test pins that exact string.
        assertEquals(List.of("薪资核算组上的算发薪管理组织为null，与您录入的算发薪管理组织HQ不匹配。"), run.errors(4));
    }

    @Test
    void auditSetsPersonsAndChangesAndRefusesRevokedEntry() {
        Cases run = Cases.run("salaryfile/audit.json");
        // The whole run message is pinned, including the listed name and the trailing filecertwarn
        // text.
        assertEquals("审核成功。以下人员未维护证件信息：Wu。filecertwarn", run.message());
        assertEquals("C", run.stored("hsas_personhr", 22).getString("status"));
        assertEquals("C", run.stored("hsas_employee", 9).getString("status"));
        // Only the number of person-change records is checked, not their ids.
        assertEquals(2, run.stored("hsas_personchange").size());
        assertTrue(run.stored("hsas_personcert", 71).getBooleanValue("ismajor"));
        assertEquals(List.of("Ma（P23）：入职已被撤销，不允许audit档案。"), run.errors(3));
        // Refused row 3 keeps status "B".
        assertEquals("B", run.stored("hsas_salaryfile", 3).getString("status"));
    }

    @Test
    void changeConfirmAuditsVersionsRelatesMainRoleAndRefusesForeignEmployment() {
        Cases run = Cases.run("salaryfile/changeconfirm.json");
        JSONObject version = run.stored("hsas_salaryfile", 101);
        assertEquals("C", version.getString("status"));
        // Version 101 is audited and points back to salary file 1.
        assertEquals(1L, version.getJSONObject("salaryfile").getLongValue("id"));
        List<JSONObject> rels = run.stored("hsas_empposorgrel");
        assertEquals(2, rels.size());
        // Reads the work role of the first entry of the first relation, relying on store order.
        assertEquals(31L, rels.get(0).getJSONArray("entryentity").getJSONObject(0).getJSONObject("workrole").getLongValue("id"));
        assertEquals(List.of("该计薪人员不存在业务编码为“D33”的任职经历，请修改后再试。"), run.errors(103));
        // Version 103 is refused and stays at "B".
        assertEquals("B", run.stored("hsas_salaryfile", 103).getString("status"));
    }

    @Test
    void hisEffectSaveCompletesPersonCertUnlessAnAuditIsStillDue() {
        assertTrue(Cases.run("salaryfile/hiseffect.json").stored("hsas_personcert", 71).getBooleanValue("ismajor"));
        // The two case files differ in whether an audit is still due. With one due, the ismajor
        // key is absent, so get is used: getBooleanValue would read a missing key as false.
        assertNull(Cases.run("salaryfile/hiseffect-needaudit.json").stored("hsas_personcert", 71).get("ismajor"));
    }

    @Test
    void commonSaveUpdatesBizDataAndRefusesAbandonedPosition() {
        Cases run = Cases.run("salaryfile/commonsave.json");
        assertEquals(2L, run.stored("hsas_recurbizdata", 201).getLongValue("org"));
        assertEquals(113L, run.stored("hsas_nonrecurbizdata", 301).getLongValue("adminorg"));
        assertEquals(List.of("档案主要岗位已废弃，请调整。"), run.errors(3));
        // Record 202 is expected to keep org 1 in the same run that refuses row 3.
        assertEquals(1L, run.stored("hsas_recurbizdata", 202).getLongValue("org"));
    }

    @Test
    void depEmpSaveRelatesRolesEndsStoppedPayAndRefusesDateOutsidePositionOrOverlap() {
        Cases run = Cases.run("salaryfile/depempsave.json");
        // Relation 402's first entry gets the pay end date that the case expects.
        assertEquals("2026-01-31", run.stored("hsas_empposorgrel", 402).getJSONArray("entryentity").getJSONObject(0).getString("payenddate"));
        assertEquals(2, run.stored("hsas_empposorgrel").size());
        // Row 102 passes, while 103 is refused for a date outside the position's range and 104 for
        // an overlap with another salary file.
        assertTrue(run.errors(102).isEmpty());
        assertEquals(List.of("档案生效日期 2024-06-01 不允许超出所选中的岗位的日期范围 2025-01-01 至 2999-12-31，请重新选择。"), run.errors(103));
        assertEquals(List.of("D32：所选择的主要岗位在“2025-01-01~2999-12-31”已被关联到薪资档案 F02，不允许日期重复，请调整后再试。"), run.errors(104));
    }

    @Test
    void depEmpSaveWithOverlapCheckOffRelatesOverlappingRole() {
        Cases run = Cases.run("salaryfile/depempsave-nooverlapcheck.json");
        // With the overlap check off in this case file, row 104 passes, and the second stored
        // relation belongs to file 4.
        assertTrue(run.errors(104).isEmpty());
        assertEquals(4L, run.stored("hsas_empposorgrel").get(1).getJSONObject("salaryfile").getLongValue("id"));
    }

    @Test
    void extFieldEnableAndDisable() {
        Cases enable = Cases.run("salaryfile/extenable.json");
        // Each run is checked on both rows, so a change to one row must not touch the other.
        assertEquals("1", enable.stored("hsas_salaryfile", 2).getString("enable"));
        assertEquals("0", enable.stored("hsas_salaryfile", 3).getString("enable"));
        Cases disable = Cases.run("salaryfile/extdisable.json");
        assertEquals("0", disable.stored("hsas_salaryfile", 3).getString("enable"));
        assertEquals("1", disable.stored("hsas_salaryfile", 2).getString("enable"));
    }

    @Test
    void empPosOrgRelSaveRefusesOverlapsAndUncoveredMainRole() {
        Cases run = Cases.run("salaryfile/empposorgrel.json");
        // Row 1 is saved with its end date filled. Row 2 is refused and absent, and row 3 gets its
        // own message.
        assertEquals("2999-12-31", run.stored("hsas_empposorgrel", 1).getJSONArray("entryentity").getJSONObject(0).getString("payenddate"));
        assertEquals(List.of("D32：主要岗位在“2025-01-01至2999-12-31”为正常算薪，不允许算薪结束，请修改算薪开始/结束日期后再试。"), run.errors(2));
        assertEquals(List.of("D33：岗位在关联组织团队信息中存在多行且算薪开始结束日期重复，不允许保存，请调整后再试。"), run.errors(3));
        assertNull(run.stored("hsas_empposorgrel", 2));
    }

    @Test
    void taxFileImportPushesRelatesAndRefusesMissingTaxUnit() {
        Cases run = Cases.run("salaryfile/taxfileimport.json");
        List<JSONObject> rels = run.stored("hsas_salarytaxfilerel");
        assertEquals(2, rels.size());
        // The second relation points to tax file 501, and the temp rows are gone after the import.
        assertEquals(501L, rels.get(1).getLongValue("taxfile"));
        assertEquals(2, run.stored("sitcs_taxfile").size());
        assertTrue(run.stored("hsas_taxfiletemp").isEmpty());
        assertEquals(List.of("扣缴单位不能为空。"), run.errors(3));
    }

    @Test
    void personChangeLogGeneratesAndRefusesRunningLog() {
        Cases run = Cases.run("salaryfile/personchangelog.json");
        // Log 2 fails but is still written with status "3", and its reason goes to errormsg, not
        // to the error list. Only log 3 is refused with a message.
        assertEquals("1", run.stored("hsas_personchangelog", 1).getString("status"));
        // The first generated change carries biz data id 901.
        assertEquals(901L, run.stored("hsas_personchange").get(0).getLongValue("bizdataid"));
        assertEquals("3", run.stored("hsas_personchangelog", 2).getString("status"));
        assertEquals("薪资档案不存在，无法生成人员变动。", run.stored("hsas_personchangelog", 2).getString("errormsg"));
        assertEquals(List.of("B903：人员变动正在生成中，请稍后再试。"), run.errors(3));
    }

    @Test
    void importTaskCloseUncloseClearAndDelete() {
        // Four case files, one per operation; in each, task 3 is refused because of its task
        // status.
        Cases close = Cases.run("salaryfile/importtask-close.json");
        assertEquals("7", close.stored("hsas_importtask", 2).getString("taskstatus"));
        assertEquals(List.of("T03：只有进行中的任务可以关闭。"), close.errors(3));
        Cases unclose = Cases.run("salaryfile/importtask-unclose.json");
        assertEquals("2", unclose.stored("hsas_importtask", 1).getString("taskstatus"));
        assertEquals(List.of("T03：只有已关闭的任务可以反关闭。"), unclose.errors(3));
        Cases clear = Cases.run("salaryfile/importtask-clear.json");
        assertEquals("8", clear.stored("hsas_importtask", 1).getString("taskstatus"));
        // Clearing zeroes task 2's count and leaves one temporary row and one verify row in the
        // store.
        assertEquals(0L, clear.stored("hsas_importtask", 2).getLongValue("count"));
        assertEquals(1, clear.stored("hsas_temporarydata").size());
        assertEquals(1, clear.stored("hsas_verifydetail").size());
        assertEquals(List.of("T03：只有已关闭的任务可以清空。"), clear.errors(3));
        Cases delete = Cases.run("salaryfile/importtask-delete.json");
        // Delete leaves one task and only verify detail 22.
        assertEquals(1, delete.stored("hsas_importtask").size());
        assertEquals(List.of(22L), delete.stored("hsas_verifydetail").stream().map(d -> d.getLongValue("id")).toList());
        assertEquals(List.of("T03：任务正在清空中，无法删除。"), delete.errors(3));
    }

    @Test
    void calcStyleValidatorRefusesCountryMismatchAndChange() {
        Cases run = Cases.run("salaryfile/calcstyle.json");
        // Row 1 tries to change the country fields and row 2 passes. Rows 3 and 4 each break one
        // of the two rules tying the type to the country field.
        assertEquals(List.of("无法修改“国家/地区类型”和“国家/地区”。"), run.errors(1));
        assertTrue(run.errors(2).isEmpty());
        assertEquals(List.of("国家/地区类型为指定时，需要填写国家/地区字段。"), run.errors(3));
        assertEquals(List.of("国家/地区类型为通用时，不允许填写国家/地区字段。"), run.errors(4));
    }

    @Test
    void temporaryDataValidatorRefusesWrittenData() {
        Cases run = Cases.run("salaryfile/temporarydata.json");
        // Only row 3 is refused; rows 1 and 2 pass.
        assertEquals(List.of("数据已审核或已写入，无法删除。"), run.errors(3));
        assertTrue(run.errors(1).isEmpty() && run.errors(2).isEmpty());
    }

    @Test
    void paySettingImportDataValidatorRefusesSubjectWayCardAndItem() {
        Cases run = Cases.run("salaryfile/payset-import.json");
        assertTrue(run.errors(1).isEmpty());
        // Row 2's three messages come in this order, so one row can fail several checks in one
        // run.
        assertEquals(List.of("基础资料(支付主体)数据不存在或者不符合字段筛选条件：“PS2”。", "请填写银行卡账号。",
            "只可导入档案所属薪资核算组中，计算规则所有版本中标记为“实发”的薪酬项目。"), run.errors(2));
        // Only the count of row 3's messages is checked, not their text.
        assertEquals(3, run.errors(3).size());
        assertEquals(List.of("薪资发放设置为空，导入失败。"), run.errors(4));
    }

    @Test
    void paySettingValidatorsRequiredThenAccuracyThenRate() {
        // Both expected messages are shared by the three runs below, so their results can be
        // compared directly.
        String scale = "“薪资发放设置”第1行：您输入的发放金额与CNY金额精度要求:“2位小数”不匹配,请调整。";
        String rateSum = "“薪酬项目”的发放比例需要等于100%，请修改。";
        // The required check runs the whole chain, and stops an incomplete row before the other checks.
        Cases required = Cases.run("salaryfile/payset-required.json");
        assertTrue(required.errors(1).isEmpty() && required.errors(2).isEmpty());
        assertEquals(List.of("“薪资发放设置”第2行：请选择“发放方式”或“薪酬实发项目”、“发放金额”。"), required.errors(3));
        assertEquals(List.of(scale), required.errors(4));
        assertEquals(List.of(rateSum), required.errors(5));
        // The accuracy check goes on to the rates, which refuse the incomplete row.
        Cases accuracy = Cases.run("salaryfile/payset-accuracy.json");
        assertEquals(List.of(scale), accuracy.errors(4));
        // In the accuracy run, row 3 gets the rate message for an item set only by fixed amounts,
        // not the required-field message the first run gave it.
        assertEquals(List.of("薪酬项目“”仅设置了指定金额发放，请为剩余款项设置指定比例发放（比例和100%)。"), accuracy.errors(3));
        // The rate check alone does not look at the scale.
        Cases rate = Cases.run("salaryfile/payset-rate.json");
        assertTrue(rate.errors(4).isEmpty());
        assertEquals(List.of(rateSum), rate.errors(5));
    }
}
