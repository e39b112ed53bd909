/*
 * Runs payroll business-data operations from scenario JSON files: template save, recurring and
 * non-recurring data saves, audit flows, end-date changes, record-level operations, and transfers
 * between files or groups. Each test checks the stored entities, the per-record errors, and audit
 * trails in the modify and end-date record entities. Refused records are checked to remain in
 * their earlier state, so a refusal must leave that record unchanged. Scenarios whose data
 * overlaps record R10 share the message in `OVERLAP`.
 */
package kd.swc.hsas.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class BizDataJobsTest {

    /**
     * The expected overlap message names record R10, so every scenario using it must make R10 the
     * conflicting data.
     */
    private static final String OVERLAP = "当前循环项业务数据生失效日期与该档案已有数据[R10]重叠且不支持自动处理"
        + "（仅支持新增业务数据生效日期＞最新数据生效日期，且失效日期≥最新数据的失效日期的数据）。";

    /**
     * Collects one named field from each row in list order, giving null for rows that lack it.
     */
    private static List<String> field(List<JSONObject> rows, String name) {
        return rows.stream().map(row -> row.getString(name)).collect(Collectors.toList());
    }

    @Test
    void tplSaveFillsCodesAndUniqueCodesOnlyWhereMissing() {
        Cases run = Cases.run("bizdata/tplsave.json");
        JSONObject first = run.stored("hsas_bizdatatpl", 1);
        assertTrue(first.getString("identifynumber").startsWith("HSAS_"));
        // Record 1 gets a generated HSAS_ number, and its unique code is that number plus "_501".
        assertEquals(first.getString("identifynumber") + "_501", first.getString("bizuniquecode"));
        assertEquals("BD02_502", run.stored("hsas_bizdatatpl", 2).getString("bizuniquecode"));
        // Record 2 keeps its given code "BD02_502", and record 3 still has no unique code after
        // save.
        assertNull(run.stored("hsas_bizdatatpl", 3).getString("bizuniquecode"));
    }

    @Test
    void nonRecurSaveRoundsAmountCopiesOrgAndRefusesLongTextOrReversedDates() {
        Cases run = Cases.run("bizdata/nonrecursave.json");
        JSONObject saved = run.stored("hsas_nonrecurbizdata", 1);
        assertEquals("12.35", saved.getString("datavalue"));
        assertEquals("1", saved.getString("datasources"));
        // `org` is stored as an object, so its id is read through `getJSONObject`.
        assertEquals(1L, saved.getJSONObject("org").getLongValue("id"));
        assertEquals("2026-03-01", saved.getString("bsed"));
        assertEquals(List.of("Li：“Note”的值应小于或等于业务项目的数据长度。"), run.errors(2));
        assertEquals(List.of("Li：“Note”失效日期需≥生效日期。"), run.errors(3));
        // Refused record 3 is not stored.
        assertNull(run.stored("hsas_nonrecurbizdata", 3));
    }

    @Test
    void recurSaveDropsEmptyPropsAndRefusesOverlapWithOlderData() {
        Cases run = Cases.run("bizdata/recursave.json");
        JSONObject saved = run.stored("hsas_recurbizdata", 1);
        assertEquals("3.14", saved.getString("datavalue"));
        // The property text is built as name, full-width colon, then value, and the empty property
        // rows are dropped, leaving one.
        assertEquals("Level：3", saved.getString("propval"));
        assertEquals(1, saved.getJSONArray("recurbizpropentry").size());
        assertEquals(List.of(OVERLAP), run.errors(2));
        assertNull(run.stored("hsas_recurbizdata", 2));
    }

    @Test
    void auditCutsOlderDataRecordsAndSyncsItAndRefusesOverlap() {
        Cases run = Cases.run("bizdata/audit.json");
        // Auditing record 1 cuts older data 10 to end on 2026-06-30 and copies record 1's code
        // onto synced data 90.
        assertEquals("2026-06-30", run.stored("hsas_recurbizdata", 10).getString("bsled"));
        assertEquals("R01", run.stored("hpdi_bizdata", 90).getString("operatebizdatacode"));
        JSONObject record = run.stored("hsas_bizdatabsledrecord").get(0);
        assertEquals("R10", record.getString("bizdatacode"));
        assertEquals("R01", record.getString("opbizdatacode"));
        // Modify records list R10 before R01, so the cut data is recorded before the audited one.
        assertEquals(List.of("R10", "R01"), field(run.stored("hsas_bizdatamodifyrecord"), "bizdatanum"));
        assertEquals("C", run.stored("hsas_recurbizdata", 1).getString("auditstatus"));
        assertEquals(List.of(OVERLAP), run.errors(2));
        // Refused record 2 keeps "B".
        assertEquals("B", run.stored("hsas_recurbizdata", 2).getString("auditstatus"));
    }

    @Test
    void unAuditRefusesUsedOrImportedData() {
        Cases run = Cases.run("bizdata/unaudit.json");
        assertEquals("A", run.stored("hsas_nonrecurbizdata", 1).getString("auditstatus"));
        assertEquals(List.of("Li的Bonus的使用次数>=1（含非薪资发放消耗），不能进行反审核。"), run.errors(2));
        assertEquals(List.of("N03：仅可对数据来源为“手工新增”且为“已审核”状态的数据进行反审核。"), run.errors(3));
        // Refused record 3 keeps "C".
        assertEquals("C", run.stored("hsas_nonrecurbizdata", 3).getString("auditstatus"));
    }

    @Test
    void abandonChangesOnlyListedDataAndAbandonsItsPersonChange() {
        Cases run = Cases.run("bizdata/abandon.json");
        assertEquals("F", run.stored("hsas_recurbizdata", 1).getString("auditstatus"));
        assertEquals("F", run.stored("hsas_recurbizdata", 2).getString("auditstatus"));
        assertEquals("A", run.stored("hsas_recurbizdata", 3).getString("auditstatus"));
        assertEquals("F", run.stored("hpdi_bizdata", 90).getString("status"));
        assertEquals("2", run.stored("hsas_personchange", 70).getString("status"));
        assertEquals("1", run.stored("hsas_personchange", 71).getString("status"));
        assertEquals("1", run.stored("hsas_personchange", 72).getString("status"));
        // Records 1 and 2 go to "F", and 3 stays "A". Person change 70 changes to "2", while 71
        // and 72 keep "1". Three modify records are written.
        assertEquals(3, run.stored("hsas_bizdatamodifyrecord").size());
    }

    @Test
    void rejectRestoresCutEndDateAndRefusesEachUsedData() {
        Cases run = Cases.run("bizdata/reject.json");
        assertEquals("R", run.stored("hsas_recurbizdata", 1).getString("auditstatus"));
        // Rejecting record 1 sets the end of data 10 back to 2026-12-31.
        assertEquals("2026-12-31", run.stored("hsas_recurbizdata", 10).getString("bsled"));
        assertEquals("R", run.stored("hpdi_bizdata", 90).getString("status"));
        assertEquals(List.of("数据已被使用，驳回失败。"), run.errors(2));
        assertEquals("C", run.stored("hsas_recurbizdata", 2).getString("auditstatus"));
        assertEquals(List.of("数据已被使用，驳回失败。"), run.errors(3));
        // Records 2 and 3 are each refused with the same message and keep "C".
        assertEquals("C", run.stored("hsas_recurbizdata", 3).getString("auditstatus"));
    }

    @Test
    void updateBsledChangesOnlyListedDataAndRecordsIt() {
        Cases run = Cases.run("bizdata/updatebsled.json");
        assertEquals("2026-09-30", run.stored("hsas_recurbizdata", 1).getString("bsled"));
        // Record 2 is not listed and keeps no end date.
        assertNull(run.stored("hsas_recurbizdata", 2).getString("bsled"));
        assertEquals("2026-09-30", run.stored("hpdi_bizdata", 90).getString("bsled"));
        JSONObject record = run.stored("hsas_bizdatabsledrecord").get(0);
        assertEquals("2026-12-31", record.getString("beforebsled"));
        // One end-date record is written, holding the old end date.
        assertEquals(1, run.stored("hsas_bizdatabsledrecord").size());
    }

    @Test
    void nonRecurDeleteKeepsUpdatedData() {
        Cases run = Cases.run("bizdata/nonrecurdelete.json");
        assertNull(run.stored("hsas_nonrecurbizdata", 1));
        assertNull(run.stored("hsas_nonrecurbizdata", 3));
        assertEquals(List.of("N02：业务数据已被手动更新，不可删除，您可以审核后废弃该数据。"), run.errors(2));
        // Records 1 and 3 are deleted; record 2 is refused and kept.
        assertNotNull(run.stored("hsas_nonrecurbizdata", 2));
    }

    @Test
    void nonRecurUpdateBsedCountsAndRefusesSameDateOrUnaudited() {
        Cases run = Cases.run("bizdata/nonrecurupdatebsed.json");
        JSONObject updated = run.stored("hsas_nonrecurbizdata", 1);
        assertEquals("2026-04-01", updated.getString("bsed"));
        // `updatetimes` is asserted as 2 after this update.
        assertEquals(2, updated.getIntValue("updatetimes"));
        assertEquals("2026-01-01", run.stored("hsas_bizdatamodifyrecord").get(0).getString("beforeupdate"));
        assertEquals(List.of("N02：生效日期无变化。"), run.errors(2));
        assertEquals(List.of("N03：仅支持状态为“已审核”且使用次数=0的数据更新生效日期。"), run.errors(3));
        Cases badDate = Cases.run("bizdata/nonrecurupdatebsed-baddate.json");
        assertFalse(badDate.success());
        assertEquals("2026-01-01", badDate.stored("hsas_nonrecurbizdata", 1).getString("bsed"));
        // With a bad date the run fails, the start date stays 2026-01-01, and no modify record is
        // written.
        assertEquals(0, badDate.stored("hsas_bizdatamodifyrecord").size());
    }

    @Test
    void recordRejectRejectsListedRecordsAndTheirNonRecurDataAndRefusesEachWithoutReason() {
        Cases run = Cases.run("bizdata/recordreject.json");
        assertEquals("R", run.stored("hsas_bizdatarecord", 1).getString("auditstatus"));
        assertEquals("R", run.stored("hsas_nonrecurbizdata", 11).getString("auditstatus"));
        assertEquals("R", run.stored("hsas_nonrecurbizdata", 12).getString("auditstatus"));
        assertEquals("C", run.stored("hsas_bizdatarecord", 2).getString("auditstatus"));
        assertEquals("C", run.stored("hsas_nonrecurbizdata", 21).getString("auditstatus"));
        // Record 1 and its data 11 and 12 go to "R", while record 2 and its data 21 keep "C".
        assertEquals("2", run.stored("hpdi_bizdata", 90).getString("modeltype"));
        Cases noReason = Cases.run("bizdata/recordreject-noreason.json");
        assertEquals(List.of("请填写异常说明。"), noReason.errors(1));
        assertEquals(List.of("请填写异常说明。"), noReason.errors(2));
        // Without a reason both records are refused, and data 21 stays "C".
        assertEquals("C", noReason.stored("hsas_nonrecurbizdata", 21).getString("auditstatus"));
    }

    @Test
    void recordUpdateBsedMovesRecordAndNonRecurDataAndRefusesUsedRecord() {
        Cases run = Cases.run("bizdata/recordupdatebsed.json");
        assertEquals("2026-02-01", run.stored("hsas_bizdatarecord", 1).getString("bsed"));
        assertEquals("2026-02-01", run.stored("hsas_nonrecurbizdata", 11).getString("bsed"));
        // The modify record carries item group 41.
        assertEquals(41L, run.stored("hsas_bizdatamodifyrecord").get(0).getLongValue("bizitemgroup"));
        assertEquals(List.of("D02：仅支持状态为“已审核”且使用次数=0的数据更新生效日期。"), run.errors(2));
        assertEquals("2026-01-01", run.stored("hsas_nonrecurbizdata", 21).getString("bsed"));
        Cases badDate = Cases.run("bizdata/recordupdatebsed-baddate.json");
        assertFalse(badDate.success());
        assertEquals("2026-01-01", badDate.stored("hsas_bizdatarecord", 1).getString("bsed"));
        // The bad-date run fails and changes neither the record nor its data.
        assertEquals("2026-01-01", badDate.stored("hsas_nonrecurbizdata", 11).getString("bsed"));
    }

    @Test
    void recordAbandonUpdatesListedRecordsAndTheirRowsBySql() {
        Cases run = Cases.run("bizdata/recordabandon.json");
        assertEquals("F", run.stored("hsas_bizdatarecord", 1).getString("auditstatus"));
        assertEquals("C", run.stored("hsas_bizdatarecord", 2).getString("auditstatus"));
        // Rows in the raw table are read in their stored order: the first is abandoned with reason
        // "obsolete" and the second keeps "C".
        assertEquals(List.of("F", "C"), field(run.table("t_hsas_nonrecurbizdata"), "fauditstatus"));
        assertEquals("obsolete", run.table("t_hsas_nonrecurbizdata").get(0).getString("fopreason"));
        assertEquals("F", run.stored("hpdi_bizdata", 90).getString("status"));
    }

    @Test
    void grpTransMovesRecordAndNonRecurDataAndRefusesSameGroupOrUnauditedFile() {
        Cases run = Cases.run("bizdata/grptrans.json");
        assertEquals(311L, run.stored("hsas_bizdatarecord", 1).getLongValue("salaryfile"));
        JSONObject moved = run.stored("hsas_nonrecurbizdata", 11);
        assertEquals(311L, moved.getLongValue("salaryfile"));
        assertEquals(602L, moved.getLongValue("payrollgroup"));
        assertEquals(2L, moved.getLongValue("org"));
        // The modify record's new value is the target file number "SF11".
        assertEquals("SF11", run.stored("hsas_bizdatamodifyrecord").get(0).getString("afterupdate"));
        assertEquals(List.of("D02：薪资核算组无变化，无需转移。"), run.errors(2));
        assertEquals(List.of("D03：人员在指定薪资核算组下无已审核的薪资档案。"), run.errors(3));
    }

    @Test
    void directTransMovesDataCutsTargetDataAndRefusesOverlap() {
        Cases run = Cases.run("bizdata/directtrans.json");
        assertEquals(311L, run.stored("hsas_recurbizdata", 1).getLongValue("salaryfile"));
        assertEquals("2026-06-30", run.stored("hsas_recurbizdata", 20).getString("bsled"));
        assertEquals("2026-06-30", run.stored("hpdi_bizdata", 90).getString("bsled"));
        assertEquals(List.of("R02：转移后业务数据生失效日期与该档案已有数据重叠且不支持自动处理。"), run.errors(2));
        // Refused record 2 keeps file 303, here stored as an object with an id.
        assertEquals(303L, run.stored("hsas_recurbizdata", 2).getJSONObject("salaryfile").getLongValue("id"));
    }

    @Test
    void bsedTransCopiesDataToNewFileCutsBothSidesAndRefusesLaterSource() {
        Cases run = Cases.run("bizdata/bsedtrans.json");
        List<JSONObject> added = run.stored("hsas_recurbizdata").stream()
            .filter(data -> data.getString("identifynumber").startsWith("HSAS_")).collect(Collectors.toList());
        assertEquals(1, added.size());
        assertEquals(311L, added.get(0).getLongValue("salaryfile"));
        assertEquals("2026-07-01", added.get(0).getString("bsed"));
        assertEquals("800.00", added.get(0).getString("datavalue"));
        assertEquals(1, added.get(0).getJSONArray("recurbizpropentry").size());
        assertEquals("2026-06-30", run.stored("hsas_recurbizdata", 1).getString("bsled"));
        // The copy starts on 2026-07-01, and both source data 1 and target data 20 are cut to
        // 2026-06-30.
        assertEquals("2026-06-30", run.stored("hsas_recurbizdata", 20).getString("bsled"));
        assertEquals(List.of("R02：“生效日期”需大于原业务数据生效日期，请检查。"), run.errors(2));
        // Refused record 2 keeps no end date.
        assertNull(run.stored("hsas_recurbizdata", 2).getString("bsled"));
    }

    @Test
    void recurImportRoundsValueAndRefusesFileOutOfRulesNonRecurItemOrExtraDecimals() {
        Cases run = Cases.run("bizdata/recurimport.json");
        assertEquals("12.50", run.stored("hsas_recurbizdata", 1).getString("datavalue"));
        assertEquals(List.of("薪资档案不是“已审核”状态，或您没有权限，无法导入业务数据。"), run.errors(2));
        assertEquals(List.of("Li：“Once”为非循环业务项目，请在非循环业务数据列表中操作导入。"), run.errors(3));
        assertEquals(List.of("Li：值需在数据精度要求“2位小数”内。"), run.errors(4));
        // Only record 1 is stored; records 2, 3 and 4 were each refused.
        assertEquals(1, run.stored("hsas_recurbizdata").size());
    }
}
