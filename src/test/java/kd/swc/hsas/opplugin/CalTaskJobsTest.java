/*
 * Runs JSON case files through Cases and checks what each operation left in the store and which
 * messages it gave for which primary key. A refused record shows up in one of two ways: it is
 * absent from the store, or its status is unchanged. Either way, the exact ordered list of
 * messages for its key is also checked. Accepted records are checked by the fields the operation
 * wrote. Each test starts from its own case file, so tests share no state beyond what Cases.run
 * returns.
 */
package kd.swc.hsas.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CalTaskJobsTest {

    @Test
    void templateSaveStoresAndRefusesMissingNamePartAndDisabledGroup() {
        Cases run = Cases.run("caltask/tplsave.json");
        // Row 1 passes and is written with its namebody. Row 2 is refused, so it is absent from
        // the store, and both of its messages are expected in this order.
        assertEquals("Monthly", run.stored("hsas_caltasknewtpl", 1).getString("namebody"));
        assertNull(run.stored("hsas_caltasknewtpl", 2));
        assertEquals(List.of("请设置“名称生成规则”。", "模板引用的薪资核算组已禁用。"), run.errors(2));
    }

    @Test
    void templateAuditAuditsAndRefusesMissingScene() {
        Cases run = Cases.run("caltask/tplaudit.json");
        // The accepted template ends with "C" while the refused one keeps "B", so a refusal leaves
        // the stored status as it was.
        assertEquals("C", run.stored("hsas_caltasknewtpl", 1).getString("status"));
        assertEquals("B", run.stored("hsas_caltasknewtpl", 2).getString("status"));
        assertEquals(List.of("模板引用的薪资核算场景已禁用。"), run.errors(2));
    }

    @Test
    void templateDeleteRemovesTheGivenTemplates() {
        Cases run = Cases.run("caltask/tpldelete.json");
        // Only id 3 is left, so every other template of the case file was removed; the ids are
        // compared in store order.
        assertEquals(List.of(3L), run.stored("hsas_caltasknewtpl").stream().map(t -> t.getLongValue("id")).toList());
    }

    @Test
    void listRuleSaveRefusesFieldsClosedToRulesNamingThreeAtMost() {
        Cases run = Cases.run("caltask/listrule.json");
        assertNotNull(run.stored("hsas_callistrule", 1));
        assertNull(run.stored("hsas_callistrule", 2));
        // Row 2's message names a single field. Row 3's names three, joined by "、" and followed by
        // an ellipsis.
        assertEquals(List.of("“City”在“核算名单字段配置”中处于关闭状态，不可用于核算名单规则，请调整。"), run.errors(2));
        assertEquals(List.of("“City、Dept、Age...”在“核算名单字段配置”中处于关闭状态，不可用于核算名单规则，请调整。"), run.errors(3));
    }

    @Test
    void resultTemplateSaveAsDefaultClearsOtherDefaultsOfItsGroups() {
        Cases run = Cases.run("caltask/resulttplsave.json");
        // Row 10 ends with no isdefault value at all, hence assertNull rather than a check for
        // "0". Row 21 holds the string "0", and rows 11 and 20 hold "1".
        assertNull(run.stored("hsas_calresulttpl", 10).getString("isdefault"));
        assertEquals("1", run.stored("hsas_calresulttpl", 11).getString("isdefault"));
        assertEquals("1", run.stored("hsas_calresulttpl", 20).getString("isdefault"));
        assertEquals("0", run.stored("hsas_calresulttpl", 21).getString("isdefault"));
    }

    @Test
    void resultTemplateSubmitClearsOtherDefaultsAndRefusesNoResultContent() {
        Cases run = Cases.run("caltask/resulttplsubmit.json");
        // Row 21 is submitted, row 10 loses its default value and row 11 keeps it. Row 20 stays at
        // "A" with one message, so the refused submit changes nothing for it.
        assertEquals("B", run.stored("hsas_calresulttpl", 21).getString("status"));
        assertNull(run.stored("hsas_calresulttpl", 10).getString("isdefault"));
        assertEquals("1", run.stored("hsas_calresulttpl", 11).getString("isdefault"));
        assertEquals("A", run.stored("hsas_calresulttpl", 20).getString("status"));
        assertEquals(List.of("请填写“结果表内容设置”。"), run.errors(20));
        // A second case file covers the other branch: row 22 is submitted, yet row 10 keeps "1".
        Cases notDefault = Cases.run("caltask/resulttplsubmit-notdefault.json");
        assertEquals("B", notDefault.stored("hsas_calresulttpl", 22).getString("status"));
        assertEquals("1", notDefault.stored("hsas_calresulttpl", 10).getString("isdefault"));
    }

    @Test
    void approveSetsPayStateOfAuditedRowsAndRefusesByFileHoldAndState() {
        Cases run = Cases.run("caltask/approve.json");
        // Pay-detail rows are stored under ids 101 to 105 while the messages are keyed 2 to 5, so
        // stored rows and errors are looked up by different keys here. Rows 102 and 105 keep
        // paystate "0".
        assertEquals("1", run.stored("hsas_paydetail", 101).getString("paystate"));
        assertEquals("0", run.stored("hsas_paydetail", 102).getString("paystate"));
        assertEquals("0", run.stored("hsas_paydetail", 105).getString("paystate"));
        assertEquals(List.of("编号为F002的档案：该档案已废弃，无法直接审批。"), run.errors(2));
        assertEquals(List.of("编号为F003的档案：核算记录的“停缓发状态”为终止发放，无法进行直接审批操作。"), run.errors(3));
        assertEquals(List.of("编号为F004的档案：核算记录已经审批，不能再直接审批。"), run.errors(4));
        assertEquals(List.of("编号为F005的档案：核算记录的“核算状态”不为已审核，无法直接审批。"), run.errors(5));
    }

    @Test
    void calPersonDeleteValidatorLetsOnlyUncalculatedGo() {
        Cases run = Cases.run("caltask/calpersondelete.json");
        // The same expectations are run against calpersondelete.json here and calpersondel.json
        // below. Row 1 is deleted, and row 2 stays with one message that begins with its number.
        assertNull(run.stored("hsas_calperson", 1));
        assertEquals(List.of("F002：删除失败，只可对核算状态为“未计算”的核算人员记录操作删除。"), run.errors(2));
    }

    @Test
    void calPersonDelValidatorLetsOnlyUncalculatedGo() {
        Cases run = Cases.run("caltask/calpersondel.json");
        assertNull(run.stored("hsas_calperson", 1));
        assertEquals(List.of("F002：删除失败，只可对核算状态为“未计算”的核算人员记录操作删除。"), run.errors(2));
    }

    @Test
    void payNodeSaveRefusesTemplatesUsedByOtherNodesAndEmptyEntries() {
        Cases run = Cases.run("caltask/paynode.json");
        // Rows 52 and 53 are refused and so missing from this id list, which is compared in store
        // order.
        assertEquals(List.of(50L, 51L, 54L), run.stored("hsas_paynode").stream().map(n -> n.getLongValue("id")).toList());
        // Both conflicting templates of row 52 come in one message joined by a newline, not as two
        // list entries.
        assertEquals(List.of("业务数据模板“Bonus”已被时间窗口约束设置“Window A”引用。\n业务数据模板“Overtime”已被时间窗口约束设置“Window A”引用。"),
            run.errors(52));
        assertEquals(List.of("请添加业务数据模板。"), run.errors(53));
    }

    @Test
    void salarySlipPrintAllowsAuditedAndApprovalStatesOnly() {
        Cases run = Cases.run("caltask/slipprint.json");
        // An empty message list for a key is how a passing record shows here; only row 3 is
        // refused.
        assertTrue(run.errors(1).isEmpty());
        assertTrue(run.errors(2).isEmpty());
        assertEquals(List.of("只能打印权限内“审核”和“审批”阶段的数据。"), run.errors(3));
    }

    @Test
    void platformConfigSaveNeedsGroupsUnderRuleAndOneShownChart() {
        Cases run = Cases.run("caltask/platformconfig.json");
        assertNotNull(run.stored("hsas_calplatformconfig", 1));
        assertNotNull(run.stored("hsas_calplatformconfig", 2));
        // Row 3 breaks both rules and gets both messages in one list, so the first refusal does
        // not stop the second check from reporting.
        assertEquals(List.of("请至少维护一行有效数据于特定人员检查规则分录。", "薪资变化趋势的显示设置至少设置一个。"), run.errors(3));
    }
}
