// Stand-in for the platform layer: the data states of time-axis base data.
package kd.swc.hsbp.common.history.model;

import java.util.Arrays;
import java.util.List;

public final class SWCHisBaseConstants {

    /** In effect. */
    public static final String DATA_STATUS_EFFECT = "1";

    /** Ended by a later version. */
    public static final String DATA_STATUS_EXPIRED = "2";

    private SWCHisBaseConstants() {
    }

    /** The states of versions that count: in effect or ended; a discarded version ("-1") does not. */
    public static List<String> getValidStatus() {
        return Arrays.asList(DATA_STATUS_EFFECT, DATA_STATUS_EXPIRED);
    }
}
