// Stand-in for the platform layer: runs the code's SQL through the host's database.
package kd.swc.hsbp.common.util;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class SWCDbUtil {

    private SWCDbUtil() {
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return DB.update(route, sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return DB.executeBatch(route, sql, paramsList);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return DB.queryDataSet(algoKey, route, sql, params);
    }
}
