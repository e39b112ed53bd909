// Stand-in for the platform layer: whether cost allocation (pcs) is in use, as its parameter says.
package kd.swc.hsbp.business.cost;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class CostHelper {

    private CostHelper() {
    }

    public static boolean isEnableCost() {
        return !Store.query("pcs_costparam", new QFilter("enable", "=", Boolean.TRUE)).isEmpty();
    }
}
