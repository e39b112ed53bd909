// Stand-in for the platform layer: constants shared by the salary products.
package kd.swc.hsbp.common.constants;

import kd.bos.db.DBRoute;

public final class SWCConstants {

    /** The database route of the salary products. */
    public static final DBRoute SWC_ROUETE = DBRoute.of("swc");

    private SWCConstants() {
    }
}
