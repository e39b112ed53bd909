// Stand-in for the platform layer: the product line's SQL, run on the host's database.
package kd.swc.hsbp.common.util;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class SWCDbUtil {

    private SWCDbUtil() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return DB.queryDataSet(algoKey, route, sql, params);
    }
}
