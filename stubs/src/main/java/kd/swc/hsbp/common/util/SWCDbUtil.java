// Stand-in for the platform layer: the code's own SQL, run through the host's DB.
package kd.swc.hsbp.common.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class SWCDbUtil {

    private SWCDbUtil() {
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return DB.update(route, sql, params);
    }
}
