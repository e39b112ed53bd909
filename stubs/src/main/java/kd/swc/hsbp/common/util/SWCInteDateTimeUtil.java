// Stand-in for the platform layer: times shown in the user's time zone, which the stand-in takes as the host's.
package kd.swc.hsbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class SWCInteDateTimeUtil {

    private SWCInteDateTimeUtil() {
    }

    public static String formatTimeWithUserZone(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
