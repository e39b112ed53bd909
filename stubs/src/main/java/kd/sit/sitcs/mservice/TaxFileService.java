// Stand-in for the tax product's service: its tax files (sitcs_taxfile: person, tax unit), on the store.
package kd.sit.sitcs.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class TaxFileService {

    /** Operation: check and store. */
    public static final String SAVE = "3";

    /**
     * Checks each tax file (id, personId, taxUnitId) and, for the store operation, stores it, or finds the person's
     * tax file at that unit. Each result: id, success, taxFileId, failReason (0 none, 1 no person, 2 no tax unit),
     * failMsg.
     */
    public List<Map<String, Object>> pushTaxFiles(List<Map<String, Object>> taxFiles, String source, String operation) {
        List<Map<String, Object>> results = new ArrayList<>();
        for (Map<String, Object> taxFile : taxFiles) {
            Map<String, Object> result = new HashMap<>();
            result.put("id", taxFile.get("id"));
            long personId = Store.toId(taxFile.get("personId"));
            long taxUnitId = Store.toId(taxFile.get("taxUnitId"));
            if (personId == 0L || Store.find("hsas_personhr", personId) == null) {
                fail(result, 1, "人员不存在。");
            } else if (taxUnitId == 0L) {
                fail(result, 2, "扣缴单位不能为空。");
            } else {
                result.put("success", true);
                result.put("failReason", 0);
                if (SAVE.equals(operation)) {
                    result.put("taxFileId", store(personId, taxUnitId));
                }
            }
            results.add(result);
        }
        return results;
    }

    private static void fail(Map<String, Object> result, int reason, String message) {
        result.put("success", false);
        result.put("failReason", reason);
        result.put("failMsg", message);
    }

    private static long store(long personId, long taxUnitId) {
        List<DynamicObject> found = Store.query("sitcs_taxfile", new QFilter("person", "=", personId),
            new QFilter("taxunit", "=", taxUnitId));
        if (!found.isEmpty()) {
            return found.get(0).getLong("id");
        }
        DynamicObject taxFile = Store.newObject("sitcs_taxfile");
        taxFile.set("person", personId);
        taxFile.set("taxunit", taxUnitId);
        Store.save(taxFile);
        return taxFile.getLong("id");
    }
}
