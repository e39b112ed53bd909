// Stand-in for the platform layer: checks on objects.
package kd.hr.hbp.common.util;

import kd.swc.hsbp.common.util.SWCObjectUtils;

public final class HRObjectUtils {

    private HRObjectUtils() {
    }

    /** True for null, an empty text, collection, map or array. */
    public static boolean isEmpty(Object obj) {
        return SWCObjectUtils.isEmpty(obj);
    }
}
