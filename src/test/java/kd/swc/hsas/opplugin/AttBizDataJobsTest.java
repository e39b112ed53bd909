/*
 * Runs attendance business-data operations from scenario JSON files. It checks saved detail,
 * summary and accumulator-result records, and the per-record errors for refused rows. Each
 * scenario mixes accepted and refused records, so every test also proves that a refused row leaves
 * the rest saved. Accumulator tests also look at the `hsas_calmutex` rows a run leaves behind.
 */
package kd.swc.hsas.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class AttBizDataJobsTest {

    @Test
    void detailSaveFillsCodesAndValuesAndRefusesDuplicatesOrReversedDates() {
        Cases run = Cases.run("attbizdata/detail-save.json");
        JSONObject first = run.stored("hsas_attbizdatadetail", 1);
        String number = first.getString("identifynumber");
        assertTrue(number.startsWith("HSAS_"));
        // The unique code is built from the generated identify number plus the item suffix. For
        // example, a number of HSAS_X gives "HSAS_X_501".
        assertEquals(number + "_501", first.getString("bizuniquecode"));
        // Values are compared as strings, so scale counts: "12.350" would fail.
        assertEquals("12.35", first.getString("textvalue"));
        assertEquals("2026-04-01", first.getString("attstartdate"));
        assertEquals(401L, first.getLongValue("person"));
        JSONObject second = run.stored("hsas_attbizdatadetail", 2);
        assertEquals("HSAS_9_502", second.getString("bizuniquecode"));
        assertEquals("7.13", second.getString("amountvalue"));
        assertEquals(List.of("已存在相同考勤数据，请删除/废弃后再新增，业务数据识别号：HSAS_77。"), run.errors(3));
        assertEquals(List.of("Han Mei：“Overtime”考勤结束日期需≥考勤开始日期。"), run.errors(4));
        assertEquals(List.of("源文件中存在数据重复，请检查。"), run.errors(5));
        // Only three details remain stored: records 3, 4 and 5 were refused.
        assertEquals(3, run.stored("hsas_attbizdatadetail").size());
        Cases imported = Cases.run("attbizdata/detail-import-item.json");
        assertEquals(List.of("必填项“考勤业务项目.编码”不存在或者不符合字段筛选条件,请调整。"), imported.errors(1));
        // Record 1's unknown item code refuses that row only, and record 2 is still saved.
        assertNotNull(imported.stored("hsas_attbizdatadetail", 2));
    }

    @Test
    void summaryImportFindsEmploymentTakesDateTextAndRefusesExtraDecimalsUnrealDatesDetailItemsOrDeniedOrgs() {
        Cases run = Cases.run("attbizdata/summary-import.json");
        JSONObject saved = run.stored("hsas_attbizdatasummary", 1);
        // The saved summary's employment is stored as an object, with id 301 read from `depemp`.
        assertEquals(301L, saved.getJSONObject("depemp").getLongValue("id"));
        assertEquals(401L, saved.getLongValue("person"));
        assertEquals("2.5", saved.getString("decimalvalue"));
        assertEquals(saved.getString("identifynumber") + "_601", saved.getString("bizuniquecode"));
        assertEquals(List.of("Han Mei：值需在数据精度要求“1位小数”内。"), run.errors(2));
        assertEquals(List.of("必填项“考勤业务项目.编码”不存在或者不符合字段筛选条件,请调整。"), run.errors(3));
        assertEquals(List.of("必填项“人员.工号”不存在或者不符合字段筛选条件,请调整。"), run.errors(4));
        assertEquals("2026-04-20", run.stored("hsas_attbizdatasummary", 5).getString("datevalue"));
        assertEquals(List.of("Li Lei：“Sign-in day”的值不合法。"), run.errors(6));
        assertEquals(List.of("必填项“考勤业务项目.编码”不存在或者不符合字段筛选条件,请调整。"), run.errors(7));
        // Records 1 and 5 are the only two stored; 2, 3, 4, 6 and 7 were each refused.
        assertEquals(2, run.stored("hsas_attbizdatasummary").size());
        Cases checked = Cases.run("attbizdata/summary-import-item.json");
        assertEquals(List.of("必填项“考勤业务项目.编码”不存在或者不符合字段筛选条件,请调整。"), checked.errors(1));
        assertNotNull(checked.stored("hsas_attbizdatasummary", 2));
    }

    @Test
    void accResultSaveRoundsAndReleasesMutexAndRefusesWrongStartDuplicatesOrCalculatingPersons() {
        Cases run = Cases.run("attbizdata/accresult-save.json");
        JSONObject saved = run.stored("hsas_accresult", 1);
        assertEquals("12.34", saved.getString("resultvalue"));
        assertEquals("12.34", saved.getJSONArray("adjustentry").getJSONObject(0).getString("adjustamount"));
        assertEquals(7001L, saved.getLongValue("personindexid"));
        // `getLongValue` returns 0 for a missing field, so this accepts both an absent and a zero
        // `salaryfile`.
        assertEquals(0L, saved.getLongValue("salaryfile"));
        assertEquals(List.of("“累加开始日期”请与累加器的“开始月/开始日/开始日期”保持一致。"), run.errors(2));
        assertEquals(List.of("人员正在进行薪资核算，请稍后再试。"), run.errors(3));
        assertEquals(List.of("当前人员和累加器已存在相同实例的数据，请修改数据后再保存。"), run.errors(4));
        assertEquals(List.of(), run.errors(80));
        // Record 80 saves with no errors and its value is kept at two decimals as "6.00".
        assertEquals("6.00", run.stored("hsas_accresult", 80).getString("resultvalue"));
        // After the run only mutex 900 remains.
        assertEquals(List.of(900L), run.stored("hsas_calmutex").stream().map(m -> m.getLongValue("id")).toList());
    }

    @Test
    void accResultDeleteRemovesAndRefusesResultsWithDetailsOrHeldPersons() {
        Cases run = Cases.run("attbizdata/accresult-delete.json");
        assertNull(run.stored("hsas_accresult", 1));
        assertEquals(List.of("当前累加结果数据中已存在通过薪资核算生成的累加明细结果，无法删除。"), run.errors(2));
        assertEquals(List.of("人员数据正在被其他操作处理，请稍后再试。"), run.errors(3));
        assertNotNull(run.stored("hsas_accresult", 3));
        // The delete run leaves exactly one mutex row.
        assertEquals(1, run.stored("hsas_calmutex").size());
    }
}
