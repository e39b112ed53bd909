// Stand-in for the host platform: string checks.
package kd.bos.dataentity.utils;

import kd.swc.hsbp.common.util.SWCStringUtils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean equals(String a, String b) {
        return SWCStringUtils.equals(a, b);
    }

    public static boolean isEmpty(String text) {
        return SWCStringUtils.isEmpty(text);
    }
}
