// Stand-in for the platform layer: keeps formulas in step when a calculation element is renamed. A formula's
// original expression names an element as "[name]"; its dependency field (for accumulators "dependonacc") lists
// the unique codes of the elements it uses, comma-separated.
package kd.swc.hsbp.business.cal.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class FormulaHelper {

    private static final String[][] ELEMENTS = {{"AC", "hsas_accumulator", "dependonacc"}};

    private FormulaHelper() {
    }

    /**
     * Compares the names given by id with the names stored; for each one renamed, gives old name to new name, and
     * puts old name to the element's stored unique code into uniqueCodeRelMap.
     */
    public static Map<String, String> getChangeMap(Map<Long, String> dataMap, String type, Map<String, String> uniqueCodeRelMap) {
        Map<String, String> changeMap = new HashMap<>(16);
        String entity = element(type)[1];
        dataMap.forEach((id, newName) -> {
            DynamicObject stored = Store.find(entity, id);
            if (stored != null && !Objects.equals(stored.getString("name"), newName)) {
                changeMap.put(stored.getString("name"), newName);
                uniqueCodeRelMap.put(stored.getString("name"), stored.getString("uniquecode"));
            }
        });
        return changeMap;
    }

    /** Rewrites the original expression of each formula that uses a renamed element. */
    public static void updateCalElementName(Map<String, String> changeMap, Map<String, String> uniqueCodeRelMap, String type) {
        String dependField = element(type)[2];
        changeMap.forEach((oldName, newName) -> {
            String uniqueCode = uniqueCodeRelMap.get(oldName);
            for (DynamicObject formula : Store.query("hsas_formula", new QFilter(dependField, "like", "%" + uniqueCode + "%"))) {
                String exp = formula.getString("originalexp");
                if (exp != null && (',' + formula.getString(dependField) + ',').contains(',' + uniqueCode + ',')) {
                    formula.set("originalexp", exp.replace('[' + oldName + ']', '[' + newName + ']'));
                    Store.save(formula);
                }
            }
        });
    }

    private static String[] element(String type) {
        for (String[] element : ELEMENTS) {
            if (element[0].equals(type)) {
                return element;
            }
        }
        throw new IllegalArgumentException("unknown element type: " + type);
    }
}
