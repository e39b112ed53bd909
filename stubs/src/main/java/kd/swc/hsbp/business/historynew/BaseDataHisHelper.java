// Stand-in for the platform layer: base data kept in time versions. Each business object has one current row
// ("iscurrentversion" "1") and its version rows ("iscurrentversion" "0"), all carrying the object's id as "boid".
package kd.swc.hsbp.business.historynew;

import kd.bos.orm.query.QFilter;

public final class BaseDataHisHelper {

    private BaseDataHisHelper() {
    }

    /** Limits a query to the current rows. */
    public static void addHisCurrFilter(QFilter filter) {
        filter.and(new QFilter("iscurrentversion", "=", "1"));
    }

    /** Limits a query to the version rows. */
    public static void addHisVerFilter(QFilter filter) {
        filter.and(new QFilter("iscurrentversion", "=", "0"));
    }
}
