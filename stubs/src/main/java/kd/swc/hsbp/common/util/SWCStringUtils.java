// Stand-in for the platform layer: string checks.
package kd.swc.hsbp.common.util;

public final class SWCStringUtils {

    private SWCStringUtils() {
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}
