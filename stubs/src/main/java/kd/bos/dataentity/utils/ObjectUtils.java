// Stand-in for the host platform: object checks.
package kd.bos.dataentity.utils;

import kd.swc.hsbp.common.util.SWCObjectUtils;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean isEmpty(Object obj) {
        return SWCObjectUtils.isEmpty(obj);
    }
}
