/*
 * Runs accumulator save, submit, audit and delete scenarios from JSON case files through Cases. It
 * then checks stored records by entity and id, and the error messages recorded for each id.
 */
package kd.swc.hsas.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class AccumulatorJobsTest {

    @Test
    void saveStoresWithCodeRenamesFormulasAndRefusesBracketNames() {
        Cases run = Cases.run("accumulator/save.json");
        assertEquals("[Year bonus] * 2", run.stored("hsas_formula", 90).getString("originalexp"));
        assertEquals("AC_A01", run.stored("hsas_accumulator", 1).getString("uniquecode"));
        List<JSONObject> saved = run.stored("hsas_accumulator");
        assertEquals(2, saved.size());
        // Record 1 and the second saved record get AC_ plus their number, and number A03 is absent
        // from the saved records.
        assertEquals("AC_A02", saved.get(1).getString("uniquecode"));
        assertTrue(saved.stream().noneMatch(a -> "A03".equals(a.getString("number"))));
    }

    @Test
    void submitSetsCodeAndStatusAndRefusesMissingMembersOrItems() {
        Cases run = Cases.run("accumulator/submit.json");
        JSONObject submitted = run.stored("hsas_accumulator", 1);
        assertEquals("AC_A01", submitted.getString("uniquecode"));
        assertEquals("B", submitted.getString("status"));
        // Record 2 is refused for having no members and keeps status A; record 3 is refused for a
        // member with a blank item name.
        assertEquals(List.of("请至少维护一个累加成员后再提交。"), run.errors(2));
        assertEquals("A", run.stored("hsas_accumulator", 2).getString("status"));
        assertEquals(List.of("累加成员项目名称不能为空。"), run.errors(3));
    }

    @Test
    void auditEnablesAndRefusesMissingStartOrReversedDates() {
        Cases run = Cases.run("accumulator/audit.json");
        JSONObject audited = run.stored("hsas_accumulator", 1);
        assertEquals("C", audited.getString("status"));
        assertEquals("1", audited.getString("enable"));
        // Record 2 lacks a member start date and record 3 has reversed dates; record 3 keeps
        // enable 0.
        assertEquals(List.of("请填写“累加成员”第1行：“开始日期”。"), run.errors(2));
        assertEquals(List.of("开始日期需小于等于结束日期。"), run.errors(3));
        assertEquals("0", run.stored("hsas_accumulator", 3).getString("enable"));
    }

    @Test
    void deleteRemovesAllButEnabled() {
        Cases run = Cases.run("accumulator/delete.json");
        // Enabled record 1 stays, with an error, while records 2 and 3 are removed.
        assertNotNull(run.stored("hsas_accumulator", 1));
        assertEquals(List.of("删除失败，累加器已启用。"), run.errors(1));
        assertNull(run.stored("hsas_accumulator", 2));
        assertNull(run.stored("hsas_accumulator", 3));
    }
}
