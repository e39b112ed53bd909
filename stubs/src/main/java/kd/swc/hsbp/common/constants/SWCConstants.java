// Stand-in for the platform layer: the product line's constants.
package kd.swc.hsbp.common.constants;

import kd.bos.db.DBRoute;

public final class SWCConstants {

    public static final DBRoute SWC_ROUETE = DBRoute.of("swc");

    private SWCConstants() {
    }
}
