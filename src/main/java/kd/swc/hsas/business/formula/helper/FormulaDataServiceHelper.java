/*
 * Builds the lookup table that the formula parser resolves names against. For each element
 * category it queries the rows of that category's entity whose enable value is not 0. It maps each
 * row's reference field to its id, number, name and unique code. The submit key can narrow the
 * rows by country and, for salary items, by calculation block. Rows are read again on every call.
 */
package kd.swc.hsas.business.formula.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 公式可用的计算元素数据
 */
public final class FormulaDataServiceHelper {

    /**
     * 元素类别（唯一编码前缀）、实体、在公式中引用所用的字段
     */
    public static final String[][] ELEMENTS = {{"SL", "hsbs_salaryitem", "name"}, {"SP", "hsbs_supportitem", "name"},
        {"BS", "hsbs_bizitem", "name"}, {"FT", "hsbs_fetchitem", "name"}, {"AC", "hsas_accumulator", "name"},
        {"DM", "hsas_datagrade", "name"}, {"BSP", "hsbs_bizitemprop", "name"}, {"FC", "hsbs_function", "number"}};

    private FormulaDataServiceHelper() {
    }

    /**
     * 提交公式时可用的全部元素：类别 - 引用名 - 元素数据（id、number、name、uniquecode），未禁用的元素。
     * 计算块标识为formulaitem_{计算区段}_{国家id}时，只取通用或该国家的元素，税前（计算区段0）的公式不能用税后薪酬项目；
     * 为formulaForProration时取全部。元素数据每次从库中读取，appCacheKey只标识本次提交。
     */
    public static Map<String, Map<String, Map<String, Object>>> getAllItemDataForSubmit(DynamicObject formula,
            String appCacheKey, String subKey) {
        String calBlock = null;
        long countryId = 0L;
        // Example: formulaitem_0_1001 gives block 0 and country 1001, and formulaitem_1_null gives
        // no country filter; any other key, such as formulaForProration, leaves both unset, so no
        // row is skipped.
        if (subKey != null && subKey.startsWith("formulaitem_")) {
            String[] parts = subKey.split("_");
            calBlock = parts[1];
            countryId = "null".equals(parts[2]) ? 0L : Long.parseLong(parts[2]);
        }
        // The linked map keeps the category order of ELEMENTS.
        Map<String, Map<String, Map<String, Object>>> dataMap = new LinkedHashMap<>(ELEMENTS.length);
        for (String[] element : ELEMENTS) {
            Map<String, Map<String, Object>> items = new HashMap<>(16);
            SWCDataServiceHelper helper = new SWCDataServiceHelper(element[1]);
            for (DynamicObject item : helper.query("id,number,name,uniquecode,country.id,calblock",
                    new QFilter("enable", "!=", "0").toArray())) {
                // Rows with no country count as common and are kept for every country.
                if (countryId != 0L && item.getLong("country.id") != 0L && item.getLong("country.id") != countryId) {
                    continue;
                }
                // Applies to the salary category only: with block 0, items whose block is 1 are
                // dropped; other categories ignore the block.
                if ("SL".equals(element[0]) && "0".equals(calBlock) && "1".equals(item.getString("calblock"))) {
                    continue;
                }
                Map<String, Object> data = new HashMap<>(4);
                data.put("id", item.getLong("id"));
                data.put("number", item.getString("number"));
                data.put("name", item.getString("name"));
                String uniqueCode = item.getString("uniquecode");
                // A blank unique code falls back to category, underscore and number; for example,
                // SL and number 001 give SL_001.
                data.put("uniquecode", SWCStringUtils.isEmpty(uniqueCode) ? element[0] + '_' + item.getString("number") : uniqueCode);
                // Keyed by name, or by number for functions; two rows sharing a key keep only the
                // later one.
                items.put(item.getString(element[2]), data);
            }
            dataMap.put(element[0], items);
        }
        return dataMap;
    }
}
