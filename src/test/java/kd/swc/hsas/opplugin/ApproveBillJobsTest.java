/*
 * Runs approval-bill operations from scenario JSON files through `Cases.run` and checks what each
 * run leaves behind. The checks cover stored entities, raw table rows, error lists keyed by record
 * id, and sent messages. Each test builds its own `Cases` objects and reads results only through
 * them, so no state passes between tests. Status fields are compared as the raw code strings the
 * operations write, not as decoded meanings.
 */
package kd.swc.hsas.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class ApproveBillJobsTest {

    /**
     * Reads `calstatus` from one stored `hsas_calperson` record. If the run stored no record with
     * that id, the chained `getString` throws instead of returning null.
     */
    private static String calStatus(Cases run, long id) {
        return run.stored("hsas_calperson", id).getString("calstatus");
    }

    @Test
    void templateSaveMakesEffectiveAndDeleteRemoves() {
        // The save scenario must leave exactly two templates, and every one of them must have
        // `iseffect` true.
        Cases save = Cases.run("approvebill/tpl-save.json");
        assertEquals(2, save.stored("hsas_approvebilltpl").size());
        assertTrue(save.stored("hsas_approvebilltpl").stream().allMatch(t -> t.getBooleanValue("iseffect")));
        Cases delete = Cases.run("approvebill/tpl-delete.json");
        // The list comparison fixes both membership and order, so templates 41 and 42 must both
        // still be stored after the delete run. Only 41 carries the reference error.
        assertEquals(List.of(41L, 42L), delete.stored("hsas_approvebilltpl").stream().map(t -> t.getLong("id")).collect(Collectors.toList()));
        assertEquals(List.of("数据已被“hsas_approvebill”引用，不能删除。"), delete.errors(41));
    }

    @Test
    void createWritesBillEntriesAndStatusesAndRefusesStopPay() {
        Cases run = Cases.run("approvebill/create.json");
        // Record 3 is refused with the status and stop-pay rule message. Records 1 and 2 still go
        // into the bill.
        assertEquals(List.of("编号为F03的档案：只可对核算状态为“审批不通过”或“已审核”且停缓发状态不为“停”或“止”的核算记录操作生成审批单。"), run.errors(3));
        JSONObject bill = run.stored("hsas_approvebill").get(0);
        assertNotNull(bill.getString("billno"));
        assertEquals(2, bill.getIntValue("totalpersonnum"));
        assertEquals("2024-05-10", bill.getString("paydate"));
        long billId = bill.getLongValue("id");
        // `Collectors.toMap` throws `IllegalStateException` on a duplicate key. Two entries for
        // the same calperson under this bill would fail the test here, before any assert runs.
        Map<Long, String> entries = run.table("t_hsas_approvebillent").stream().filter(e -> e.getLongValue("fid") == billId)
            .collect(Collectors.toMap(e -> e.getLong("fcalpersonid"), e -> e.getString("fauditstatus")));
        // Person 1's audit status is a single space and person 2's is "0", so the map check tells
        // an untouched entry from a set one.
        assertEquals(Map.of(1L, " ", 2L, "0"), entries);
        // This reads the first row of the whole table, not only rows filtered by this bill's id.
        assertEquals("0", run.table("t_hsas_approvebillent").get(0).getString("fauditstatus"));
        Map<Long, String> states = run.table("t_hsas_calperson_s").stream()
            .collect(Collectors.toMap(r -> r.getLong("fid"), r -> r.getString("fcalstatus").trim()));
        // Persons 1 and 2 move to "11". Refused person 3 keeps "3".
        assertEquals(Map.of(1L, "11", 2L, "11", 3L, "3"), states);
        assertEquals(billId, run.stored("hsas_itemaccount", 60).getLongValue("approvebill"));
        // Item account 61 stays unlinked, while 60 points at the new bill.
        assertNull(run.stored("hsas_itemaccount", 61).get("approvebill"));
    }

    @Test
    void createRefusesUnknownTaskInTheUsersLanguage() {
        Cases run = Cases.run("approvebill/create-notask.json");
        // The error names task id 8 in the asserted wording, and no bill is stored at all.
        assertEquals(List.of("核算任务不存在：8。"), run.errors(1));
        assertTrue(run.stored("hsas_approvebill").isEmpty());
    }

    @Test
    void saveStoresLinksPayDetailsKeepsAdjustedAmountAndRefusesBillOutsideGroupPermission() {
        Cases run = Cases.run("approvebill/save.json");
        assertEquals("May payroll", run.stored("hsas_approvebill", 101).getString("billname"));
        assertEquals("11", calStatus(run, 1));
        assertEquals(101L, run.stored("hsas_paydetail", 71).getLongValue("approvebill"));
        // `compareTo` compares by value only, so a stored 120.5 or 120.500 also passes where
        // `equals` on `BigDecimal` would not.
        assertEquals(0, new BigDecimal("120.50").compareTo(run.stored("hsas_itemaccount", 60).getBigDecimal("adjustamount")));
        assertEquals(List.of("AB-102：您仅有审批单的部分数据权限，无法进行操作。"), run.errors(102));
        // The refused bill 102 keeps its earlier name, so a permission failure writes nothing for
        // that bill.
        assertEquals("old", run.stored("hsas_approvebill", 102).getString("billname"));
    }

    @Test
    void submitDropsStoppedPersonsAndRefusesBillLeftEmpty() {
        Cases run = Cases.run("approvebill/submit.json");
        JSONObject submitted = run.stored("hsas_approvebill", 101);
        assertEquals("B", submitted.getString("billstatus"));
        assertEquals(1, submitted.getJSONArray("calentryentity").size());
        assertEquals(1, submitted.getIntValue("totalpersonnum"));
        // Bill 101 still reaches "B" with one entry and a total of 1. The message on 101 reports
        // the removed person but does not stop the submit.
        assertEquals(List.of("AB-101：Wang(E02)核算记录因停缓发状态为“停”或“止”，系统已为您自动剔除。"), run.errors(101));
        // The removed person 2 keeps status "3", while bill 102's person 3 is at "11".
        assertEquals("3", calStatus(run, 2));
        assertEquals(List.of("AB-102：单据中所有数据的停缓发状态为“停”或“止”，无法提交审批单。"), run.errors(102));
        // Bill 102 held only stop-pay persons, so it is refused and keeps "A".
        assertEquals("A", run.stored("hsas_approvebill", 102).getString("billstatus"));
        assertEquals("11", calStatus(run, 3));
        Cases noSource = Cases.run("approvebill/submit-nosource.json");
        assertEquals("3", calStatus(noSource, 2));
        assertEquals("A", noSource.stored("hsas_approvebill", 102).getString("billstatus"));
        // The second scenario must give the same outcome for 102 with exactly one error.
        assertEquals(1, noSource.errors(102).size());
    }

    @Test
    void submitValidatorAloneLetsBillsThrough() {
        Cases run = Cases.run("approvebill/submitvalidator.json");
        // `allMatch` on an empty list is true, so this also passes if the run stored no bills.
        assertTrue(run.stored("hsas_approvebill").stream().allMatch(b -> "B".equals(b.getString("billstatus"))));
    }

    @Test
    void unsubmitReturnsPersonsToWaitingAndRefusesSavedBill() {
        Cases run = Cases.run("approvebill/unsubmit.json");
        assertEquals("A", run.stored("hsas_approvebill", 101).getString("billstatus"));
        assertEquals("11", calStatus(run, 1));
        assertEquals("11", calStatus(run, 2));
        // Bill 102 is refused with the message about which states can be withdrawn, and its person
        // 3 keeps "3".
        assertEquals(List.of("只有“已提交”或“审批中”的数据才能撤销。"), run.errors(102));
        assertEquals("3", calStatus(run, 3));
    }

    @Test
    void disapproveAbandonsUnpaidDetailsAndRefusesPaidBill() {
        Cases run = Cases.run("approvebill/disapprove.json");
        assertEquals("F", run.stored("hsas_approvebill", 101).getString("billstatus"));
        // Persons 1 and 2 of the disapproved bill are each checked for status "3" and pay status
        // "0".
        for (long id : new long[] {1, 2}) {
            assertEquals("3", calStatus(run, id));
            assertEquals("0", run.stored("hsas_calperson", id).getString("paystatus"));
        }
        assertTrue(run.stored("hsas_paydetail", 72).getBooleanValue("abandonedstatus"));
        assertEquals(1, run.errors(102).size());
        // `startsWith` is used because the message carries further text after the fixed prefix.
        assertTrue(run.errors(102).get(0).startsWith("反审批失败：存在发放状态和工资条状态不满足条件的薪资数据。"));
        assertEquals("C", run.stored("hsas_approvebill", 102).getString("billstatus"));
        // `getBooleanValue` yields false for a missing field too, so pay detail 73 passes whether
        // the flag is absent or false.
        assertTrue(!run.stored("hsas_paydetail", 73).getBooleanValue("abandonedstatus"));
    }

    @Test
    void abandonEndsWorkflowAndRefusesSubmittedBill() {
        Cases run = Cases.run("approvebill/abandon.json");
        assertEquals("F", run.stored("hsas_approvebill", 101).getString("billstatus"));
        assertEquals("3", calStatus(run, 1));
        // The first sent message's `businessKey` is compared as the string "101", not as a number.
        assertEquals("101", run.sent().get(0).getString("businessKey"));
        assertEquals(List.of("废弃失败：只能对审批状态为“待重新提交”的审批单操作废弃。"), run.errors(102));
        assertEquals("11", calStatus(run, 2));
    }

    @Test
    void deleteRestoresPersonsAndTaskAndRefusesApprovedBill() {
        Cases run = Cases.run("approvebill/delete.json");
        // A deleted bill makes `stored` return null, and the same holds for item account 60.
        assertNull(run.stored("hsas_approvebill", 101));
        assertEquals("3", calStatus(run, 1));
        // Person 2 goes to "13", not "3", so the delete restores different codes for different
        // persons.
        assertEquals("13", calStatus(run, 2));
        assertNull(run.stored("hsas_itemaccount", 60));
        assertEquals("3", run.stored("hsas_calpayrolltask", 7).getString("calstatus"));
        assertEquals(List.of("只有“暂存”或“废弃”的数据才能删除。"), run.errors(102));
        assertNotNull(run.stored("hsas_itemaccount", 61));
        assertNull(run.stored("hsas_approvebill", 104));
        // Bill 104 is removed, yet its item account 63 is kept. Only 60 is deleted.
        assertNotNull(run.stored("hsas_itemaccount", 63));
    }

    @Test
    void workflowPassApprovesPersonsAndReleasesLiveDetailsOnly() {
        Cases run = Cases.run("approvebill/event.json");
        // Like the other `allMatch` check, this passes vacuously when no bills are stored.
        assertTrue(run.stored("hsas_approvebill").stream().allMatch(b -> "C".equals(b.getString("billstatus"))));
        assertEquals("14", calStatus(run, 1));
        assertEquals("14", run.stored("hsas_calpayrolltask", 7).getString("calstatus"));
        assertEquals("1", run.stored("hsas_paydetail", 71).getString("paystate"));
        // Pay detail 72 keeps "0" while 71 goes to "1", so only some details are released.
        assertEquals("0", run.stored("hsas_paydetail", 72).getString("paystate"));
    }

    @Test
    void calTableAuditExportsTaxAndRefusesTaxNotPulledOrStopped() {
        Cases run = Cases.run("approvebill/caltable-audit.json");
        assertEquals("3", calStatus(run, 1));
        assertEquals("2", run.stored("sitcs_taxcalbill", 81).getString("bizstatus"));
        assertEquals(List.of("编号为F02的档案：核算状态为“计算完成”，个税数据状态为“已获取”的核算记录，方可进行审核。"), run.errors(2));
        // Tax bill 82 of refused record 2 keeps "1", while 81 of approved record 1 moves to "2".
        assertEquals("1", run.stored("sitcs_taxcalbill", 82).getString("bizstatus"));
        assertEquals(List.of("编号为F03的档案：停缓发状态为“终止发放”，无法审核。"), run.errors(3));
    }

    @Test
    void calTableUnAuditClearsDetailsAndAllotsAndRefusesPaidReleasedOrAllotted() {
        Cases run = Cases.run("approvebill/caltable-unaudit.json");
        assertEquals("2", calStatus(run, 1));
        // Un-audit removes pay detail 71 and allot detail 91, and returns tax bill 81 to "1".
        assertNull(run.stored("hsas_paydetail", 71));
        assertNull(run.stored("pcs_allotdetail", 91));
        assertEquals("1", run.stored("sitcs_taxcalbill", 81).getString("bizstatus"));
        assertEquals(List.of("编号为F02的档案：核算结果已进入付款阶段，无法反审核。"), run.errors(2));
        assertEquals(List.of("编号为F03的档案：核算记录已发布工资条，无法反审核。"), run.errors(3));
        // Refusal messages differ by cause: paid, slip released, or allot sent to finance. Record
        // 4's message names the allot bill number and what to do first.
        assertEquals(List.of("Zhao（F04）：反审核失败。原因：成本分配单已提交财务，不允许直接反审核。建议：将分配单“CA-96”撤销提交财务并删除后再反审核。"),
            run.errors(4));
        // Refused records leave their tax bill at "2".
        assertEquals("2", run.stored("sitcs_taxcalbill", 82).getString("bizstatus"));
    }

    @Test
    void calTableDisApproveAbandonsDetailsAndRefusesNotDirectlyApproved() {
        Cases run = Cases.run("approvebill/caltable-disapprove.json");
        assertEquals("3", calStatus(run, 1));
        assertEquals("0", run.stored("hsas_calperson", 1).getString("paystatus"));
        assertTrue(run.stored("hsas_paydetail", 71).getBooleanValue("abandonedstatus"));
        assertEquals(List.of("编号为F02的档案：核算记录的“核算状态”不为直接审批，无法直接反审批。"), run.errors(2));
    }

    @Test
    void deletePayDetailValidatorRefusesUncreatedModifiedAndBilledDetails() {
        Cases run = Cases.run("approvebill/deletepaydetail.json");
        assertEquals(List.of("编号为F01的档案：未生成发放明细，无法删除发放明细。"), run.errors(1));
        // Record 2 passes the validator with no errors. Records 1, 3 and 4 each get a different
        // refusal.
        assertTrue(run.errors(2).isEmpty());
        assertEquals(List.of("编号为F03的档案：生成的发放明细已发起银行卡信息变更，无法删除发放明细。"), run.errors(3));
        assertEquals(List.of("编号为F04的档案：核算记录关联的发放明细已在审批单中，无法删除发放明细。"), run.errors(4));
    }
}
