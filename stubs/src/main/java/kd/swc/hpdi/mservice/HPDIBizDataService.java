// Stand-in for another product's service (hpdi IHPDIBizDataService): the business data it holds (hpdi_bizdata in the
// store), updated by business data code.
package kd.swc.hpdi.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class HPDIBizDataService {

    private static final String ENTITY = "hpdi_bizdata";

    /**
     * Sets the values given (all but the code) on the data of each code; gives success, and the codes not found.
     */
    public Map<String, Object> updateBizData(List<Map<String, Object>> bizDataList) {
        List<String> notFound = new ArrayList<>();
        for (Map<String, Object> bizData : bizDataList) {
            String code = (String) bizData.get("bizdatacode");
            List<DynamicObject> found = Store.query(ENTITY, new QFilter("bizdatacode", "=", code));
            if (found.isEmpty()) {
                notFound.add(code);
                continue;
            }
            for (DynamicObject data : found) {
                bizData.forEach((key, value) -> {
                    if (!"bizdatacode".equals(key)) {
                        data.set(key, value);
                    }
                });
                Store.save(data);
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", notFound.isEmpty());
        result.put("notfound", notFound);
        return result;
    }
}
