// Stand-in for the host platform: queries the in-memory store into flat rows keyed by the select text.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Store.project(Store.query(entityName, filters), selectFields, filters);
    }

    /**
     * orderBy is ignored here, so rows keep store order; the host sorts by it.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<Row> rows = new ArrayList<>();
        query(entityName, selectFields, filters).forEach(obj -> rows.add(new Row(obj.getValues())));
        return new DataSet(rows);
    }
}
