// Stand-in for the platform layer: shared constants.
package kd.swc.hsbp.common.constants;

import kd.bos.db.DBRoute;

public final class SWCConstants {

    /** The database route of the payroll tables. */
    public static final DBRoute SWC_ROUETE = DBRoute.of("swc");

    private SWCConstants() {
    }
}
