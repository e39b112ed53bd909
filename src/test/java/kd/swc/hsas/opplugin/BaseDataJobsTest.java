/*
 * Runs base-data operations from scenario JSON files and checks stored records, per-record errors
 * and sent messages. The records cover payroll groups, calculation rules, formulas, item groups,
 * migration templates, scenes, tasks, schedules, payroll activities, difference-report schemes,
 * data grades and insurance data. Several tests read two or three scenarios in turn, each through
 * its own `Cases` object. Errors keyed as id 0 appear for records that the refusal message
 * addresses under that key. Status and flag fields are compared as the raw code strings the
 * operations write.
 */
package kd.swc.hsas.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class BaseDataJobsTest {

    @Test
    void payrollGroupSaveClearsSlipFieldsAndRefusesMissingProrationOrDisabledScene() {
        Cases run = Cases.run("basedata/payrollgrp-save.json");
        // Reads the first scene entry row of the saved group. `get` returns null whether the field
        // was removed or set to JSON null.
        JSONObject entry = run.stored("hsas_payrollgrp", 1).getJSONArray("payrollsceneentry").getJSONObject(0);
        assertNull(entry.get("releasesalaryslip"));
        assertNull(entry.get("salaryslipview"));
        // The row number in the message counts from 1.
        assertEquals(List.of("第1行分录，必须填写分段计算。"), run.errors(2));
        assertEquals(List.of("第1行分录，薪资核算场景已禁用。"), run.errors(3));
        // Refused group 3 is not stored at all.
        assertNull(run.stored("hsas_payrollgrp", 3));
    }

    @Test
    void payrollGroupAuditCreatesCheckSchemeAndRefusesMissingSlipSummary() {
        Cases run = Cases.run("basedata/payrollgrp-audit.json");
        assertEquals("C", run.stored("hsas_payrollgrp", 1).getString("status"));
        List<JSONObject> schemes = run.stored("hsas_resultcheckscheme");
        assertEquals(1, schemes.size());
        assertEquals(1L, schemes.get(0).getLongValue("payrollgrp"));
        // The check scheme must be one per audited group, and its status text must include the
        // token "calstatus-11".
        assertTrue(schemes.get(0).getString("checkstatus").contains("calstatus-11"));
        assertEquals(List.of("请按要求填写“工资条汇总方案”。"), run.errors(2));
    }

    @Test
    void payrollGroupDisableMarksEnabledTemplatesAndNotifiesChargePersons() {
        Cases run = Cases.run("basedata/payrollgrp-disable.json");
        assertEquals("0", run.stored("hsas_payrollgrp", 1).getString("enable"));
        assertEquals(1001L, run.stored("hsas_payrollgrp", 1).getLongValue("disabler"));
        assertEquals("2", run.stored("hsas_caltasknewtpl", 51).getString("changestatus"));
        assertEquals("2", run.stored("hsas_caltasknewtpl", 52).getString("changestatus"));
        // Templates 51 and 52 change to "2", while 53 keeps "0".
        assertEquals("0", run.stored("hsas_caltasknewtpl", 53).getString("changestatus"));
        assertEquals(1, run.sent().size());
        // `userIds` is compared with `List.of(1002)`, an Integer list. The stored ids must
        // deserialize as Integer values for `equals` to hold.
        assertEquals(List.of(1002), run.sent().get(0).getJSONArray("userIds"));
        assertTrue(run.sent().get(0).getString("content").contains("“T1（Monthly）”"));
    }

    @Test
    void payrollGroupVersionRecordsChangesForAllTemplatesAndNotifiesEnabledOnes() {
        Cases run = Cases.run("basedata/payrollgrp-period.json");
        assertEquals("1", run.stored("hsas_caltasknewtpl", 51).getString("changestatus"));
        assertEquals("0", run.stored("hsas_caltasknewtpl", 52).getString("changestatus"));
        assertEquals("0", run.stored("hsas_caltasknewtpl", 54).getString("changestatus"));
        List<JSONObject> records = run.stored("hsas_payrollgrpchgrec");
        // Change records exist for 51 and 52, in that order, even though 52's change status stays
        // "0". Template 54 gets no record.
        assertEquals(List.of(51L, 52L), records.stream().map(r -> r.getLongValue("caltasknewtpl")).collect(java.util.stream.Collectors.toList()));
        assertEquals("2024-07-01", records.get(0).getString("payrollgrpvbred"));
        assertEquals(1, run.sent().size());
        // The one message states the new version's effective date, the same date stored in
        // `payrollgrpvbred`.
        assertTrue(run.sent().get(0).getString("content").contains("生效日期为2024-07-01"));
    }

    @Test
    void calRuleSaveClearsUnusedProrationRuleAndRefusesCountryOnGeneralRule() {
        Cases run = Cases.run("basedata/calrule-save.json");
        JSONObject rule = run.stored("hsas_calrule", 1);
        assertEquals("Rule 1", rule.getString("name"));
        // The first item entry's custom proration rule is cleared on save.
        assertNull(rule.getJSONArray("calruleitementry").getJSONObject(0).get("customprorationrule"));
        // The refused rule's error is keyed under id 0, and only one rule is stored.
        assertEquals(List.of("请正确填写国家/地区内容。"), run.errors(0));
        assertEquals(1, run.stored("hsas_calrule").size());
        // a strategy without a proration rule, and a numeric item with a proration rule, both save
        Cases proration = Cases.run("basedata/calrule-proration.json");
        assertTrue(proration.success());
        assertTrue(proration.errors(3).isEmpty());
        assertTrue(proration.errors(4).isEmpty());
        // Both rules of the second scenario save, and neither record 3 nor record 4 carries an
        // error.
        assertEquals(2, proration.stored("hsas_calrule").size());
    }

    @Test
    void calRuleSaveAsksAgainForTheConfirmMessageAfterAnAnsweredPrompt() {
        Cases run = Cases.run("basedata/calrule-confirm.json");
        assertFalse(run.success());
        // The run ends unsuccessful, with the prompt text as its message, and stores nothing.
        assertTrue(run.message().endsWith("Save?"));
        assertTrue(run.stored("hsas_calrule").isEmpty());
        // an answered confirm message is not asked again; the answer goes to the next prompt
        Cases next = Cases.run("basedata/calrule-confirm-next.json");
        assertTrue(next.success());
        // A second scenario supplies the answered prompt, and the rule is then saved.
        assertEquals(1, next.stored("hsas_calrule").size());
    }

    @Test
    void calRuleAuditValidatorRefusesTotalAndNetItemsWithoutFormula() {
        Cases run = Cases.run("basedata/calrule-audit-validator.json");
        assertTrue(run.errors(1).isEmpty());
        // One message lists both items that lack a formula.
        assertEquals(List.of("总薪资项目“Gross”、净薪资项目“Net”未设置“计算公式”。"), run.errors(2));
    }

    @Test
    void formulaDependValidatorNamesSalaryItemsMissingFromTheRule() {
        Cases run = Cases.run("basedata/formula-depend-validator.json");
        assertTrue(run.errors(1).isEmpty());
        // The message names the salary item the formula uses but the rule lacks.
        assertEquals(List.of("F2：计算公式使用的薪酬项目未全部添加，缺少Bonus。"), run.errors(2));
    }

    @Test
    void formulaSubmitParsesFormatsAndListsDependencies() {
        Cases run = Cases.run("basedata/formula-submit-validator.json");
        JSONObject formula = run.stored("hsas_formula", 1);
        // `originalexp` keeps the comment line and the display names as written.
        assertEquals("// pay\n[Base] * 2 + round([Year bonus], 2) >= -1 and true", formula.getString("originalexp"));
        // `uniquecodeexp` swaps each bracketed name for its code and keeps the comment.
        assertEquals("// pay\n[SL_S501] * 2 + round([AC_A01], 2) >= -1 and true", formula.getString("uniquecodeexp"));
        // `executeexp` drops the comment and the brackets and maps `round` to `FC_ROUND`. For
        // example, `[Base] * 2` becomes `SL_S501 * 2`.
        assertEquals("SL_S501 * 2 + FC_ROUND(AC_A01, 2) >= -1 and true", formula.getString("executeexp"));
        assertEquals("SL_S501", formula.getString("dependonsitem"));
        assertEquals("AC_A01", formula.getString("dependonacc"));
        // Each code lands in the dependency field for its kind: `SL_S501` in `dependonsitem`,
        // `AC_A01` in `dependonacc`, `FC_ROUND` in `dependonfunc`.
        assertEquals("FC_ROUND", formula.getString("dependonfunc"));
        assertFalse(formula.getBooleanValue("isdraft"));
        assertEquals(List.of("公式“F2”未配置公式内容。"), run.errors(2));
        // a pre-tax formula cannot use the after-tax item [Tax]
        assertEquals(List.of("公式保存校验不通过，请将公式体调整准确后重试。"), run.errors(3));
        // Formula 3 fails the save check but is still stored, as a draft.
        assertTrue(run.stored("hsas_formula", 3).getBooleanValue("isdraft"));
    }

    @Test
    void formulaSaveOnImportRefusesChangedNumberAndBadSyntax() {
        Cases run = Cases.run("basedata/formula-save-validator.json");
        assertTrue(run.errors(1).isEmpty());
        // Formula 1 passes import validation and is stored as a draft.
        assertTrue(run.stored("hsas_formula", 1).getBooleanValue("isdraft"));
        assertEquals(List.of("导入更新已有数据时，编码不允许修改。"), run.errors(2));
        assertEquals(List.of("公式体未通过计算公式语法保存校验，请检查后重新导入，或直接在界面中编辑更新公式体。"), run.errors(3));
        // The country error is keyed under id 0.
        assertEquals(List.of("请正确填写国家/地区内容。"), run.errors(0));
    }

    @Test
    void itemGroupSaveValidatorRefusesGroupWithoutEntries() {
        Cases run = Cases.run("basedata/itemgroup-validator.json");
        assertTrue(run.errors(1).isEmpty());
        assertEquals(List.of("“包含薪酬项目”分录不能为空。"), run.errors(2));
    }

    @Test
    void migrationTemplateSaveResolvesItemsAddsPresetsAndRefusesBadColumn() {
        Cases run = Cases.run("basedata/migrationtpl-validator.json");
        List<Object> entries = run.stored("hsas_migrationtpl", 1).getJSONArray("hsas_migrationtplent");
        // Six entries are stored after save, so the entries in the scenario plus the preset ones
        // must total six.
        assertEquals(6, entries.size());
        JSONObject salaryItem = (JSONObject) entries.get(0);
        assertEquals(501L, salaryItem.getLongValue("itemid"));
        // The first entry resolves to item 501 with seq 5 and data type 1020.
        assertEquals(5, salaryItem.getIntValue("seq"));
        assertEquals(1020L, salaryItem.getJSONObject("datatype").getLongValue("id"));
        assertEquals("A", ((JSONObject) entries.get(2)).getString("matchcolumn"));
        assertEquals("0", ((JSONObject) entries.get(2)).getString("itemtype"));
        // The message ends with a newline, and the exact string compare includes it.
        assertEquals(List.of("分录第1行对应列只能由大写字母组成。\n"), run.errors(2));
    }

    @Test
    void payrollSceneSaveKeepsRulesWithoutGroupsAndRefusesDisabledCalRule() {
        Cases run = Cases.run("basedata/scene-save.json");
        JSONObject scene = run.stored("hsas_payrollscene", 1);
        assertNull(scene.get("releasesalaryslip"));
        assertEquals(5L, scene.getJSONObject("callistrule").getLongValue("id"));
        // Scene 1 keeps its list rule 5 and one entry, as it has no groups.
        assertEquals(1, scene.getJSONArray("entryentity").size());
        assertEquals(List.of("“计算规则”在审批中或已禁用，请重新选择。"), run.errors(2));
        JSONObject grouped = run.stored("hsas_payrollscene", 3);
        assertNull(grouped.get("callistrule"));
        // Scene 3 has groups, so its list rule is cleared and its entries are left empty.
        assertTrue(grouped.getJSONArray("entryentity").isEmpty());
    }

    @Test
    void payrollTaskSaveRefusesForeignVersionAndMissingAttendancePeriod() {
        Cases run = Cases.run("basedata/task-save.json");
        // Only task 1 is stored; tasks 2 and 3 are refused.
        assertEquals(1, run.stored("hsas_calpayrolltask").size());
        assertEquals(List.of("“薪资核算组版本”不存在或不属于所选薪资核算组，请重新选择。"), run.errors(2));
        assertEquals(List.of("当前薪资期间无可用的“上个期间”或“上上个期间”，考勤起止日期生成失败。"), run.errors(3));
    }

    @Test
    void payScheduleValidatorsCheckVersionSceneDatesCodesAndMarks() {
        Cases save = Cases.run("basedata/payschedule-save-validator.json");
        assertTrue(save.errors(1).isEmpty());
        // Three scenarios test three validators. Record 1 of each passes.
        assertEquals(List.of("“V1”薪资核算组版本下无薪资核算场景“S2”。"), save.errors(2));
        assertEquals(List.of("薪资日程的结束日期不能早于开始日期。"), save.errors(3));
        Cases cus = Cases.run("basedata/payschedule-cussave-validator.json");
        assertTrue(cus.errors(1).isEmpty());
        assertEquals(List.of("编码已存在。"), cus.errors(2));
        assertEquals(List.of("无法创建过去日期的日程。"), cus.errors(3));
        Cases mark = Cases.run("basedata/payschedule-mark-validator.json");
        assertEquals(List.of("状态为“逾期完成”的日程，不允许标记为“未开始”。"), mark.errors(1));
        assertEquals(List.of("状态为“已逾期”的日程，不允许标记为“未开始”。"), mark.errors(2));
        // Marking is refused for two states and for disabled data.
        assertEquals(List.of("数据已禁用，不允许标记。"), mark.errors(3));
    }

    @Test
    void cloudCollaSyncPublishesWholeRecordOnUpdate() {
        Cases run = Cases.run("basedata/cloudcolla-sync.json");
        assertEquals(1, run.sent().size());
        JSONObject message = run.sent().get(0).getJSONObject("message");
        // The message body has a tag, an entity name and data that holds the whole header plus the
        // entry rows.
        assertEquals("update", message.getString("tag"));
        assertEquals("hpdi_payrollact", message.getString("entity"));
        JSONObject data = message.getJSONObject("data");
        assertEquals("Hire", data.getJSONObject("hpdi_payrollact").getString("name"));
        assertEquals(1L, data.getJSONObject("hpdi_payrollact").getLongValue("org"));
        // The entry row's `triggercolla` is read as a plain id, 91.
        assertEquals(91L, data.getJSONArray("entryentity").getJSONObject(0).getLongValue("triggercolla"));
    }

    @Test
    void payrollActivityValidatorsRefuseEmptyTriggerAndUnmappedMustField() {
        Cases act = Cases.run("basedata/payrollact-validator.json");
        assertTrue(act.errors(1).isEmpty());
        // The row number in the message counts from 1, so the second entry row is reported as row
        // 2.
        assertEquals(List.of("协作操作信息分录第2行，协作操作为必填项。"), act.errors(2));
        Cases grp = Cases.run("basedata/payrollactgrp-validator.json");
        assertTrue(grp.errors(1).isEmpty());
        // The message names the activity and the field whose mapping scheme is missing.
        assertEquals(List.of("字段取值设置面板的“Hire”的“薪资档案”未选择字段映射方案，不能保存。"), grp.errors(2));
    }

    @Test
    void salaryDiffSchemeValidatorSetsAdvanceInfoAndRefusesNoIndicator() {
        Cases run = Cases.run("basedata/saldiffrpt-validator.json");
        JSONObject scheme = run.stored("hsas_saldiffrptscheme", 1);
        // `contains` matches the raw JSON text, so key order and spacing inside `advanceinfo` must
        // be as written.
        assertTrue(scheme.getString("advanceinfo").contains("\"field\":\"org\",\"fieldtag\":\"1\""));
        assertEquals("1", scheme.getJSONArray("entryentity").getJSONObject(0).getString("isdimension"));
        // Entry 0 is flagged as a dimension ("1") and entry 1 is not ("0").
        assertEquals("0", scheme.getJSONArray("entryentity").getJSONObject(1).getString("isdimension"));
        assertEquals(List.of("至少开启一个差异分析指标：差值或者增长率。"), run.errors(2));
    }

    @Test
    void dataGradeSaveAndSubmitSetUniqueCodeAndSubmitRefusesEmptyTable() {
        Cases save = Cases.run("basedata/datagrade-save.json");
        assertEquals("BR_001", save.stored("hsas_datagrade", 1).getString("uniquecode"));
        // Save fills a unique code for record 1 and keeps the existing "BR_OLD" on record 2.
        assertEquals("BR_OLD", save.stored("hsas_datagrade", 2).getString("uniquecode"));
        Cases submit = Cases.run("basedata/datagrade-submit.json");
        assertEquals("B", submit.stored("hsas_datagrade", 1).getString("status"));
        assertEquals("BR_D1", submit.stored("hsas_datagrade", 1).getString("uniquecode"));
        // Submit moves record 1 to "B" and refuses record 2, whose second entry table is empty.
        assertEquals(List.of("第2行分录，数据分级表数据为空。"), submit.errors(2));
    }

    @Test
    void dataGradeConfirmChangeRefusesEveryEmptyTable() {
        Cases run = Cases.run("basedata/datagrade-confirmchange-validator.json");
        assertTrue(run.errors(1).isEmpty());
        assertEquals(List.of("所选数据分级表数据为空，无法变更。"), run.errors(2));
        // Records 2 and 3 each get the same message.
        assertEquals(List.of("所选数据分级表数据为空，无法变更。"), run.errors(3));
    }

    @Test
    void insuranceChangeSetsWithholdingAndRefusesUsedData() {
        Cases run = Cases.run("basedata/insurance-change.json");
        JSONObject changed = run.stored("hsas_insurancedata", 1);
        assertEquals("2024-05-01", changed.getString("withholddate"));
        assertEquals("1", changed.getString("withholdtype"));
        assertEquals(1001L, changed.getLongValue("modifier"));
        assertEquals(List.of("Wang（202404）：仅可调整状态为“未使用”的社保数据。"), run.errors(2));
        // Refused record 2 has no withholding date set.
        assertNull(run.stored("hsas_insurancedata", 2).get("withholddate"));
    }
}
