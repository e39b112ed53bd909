// Stand-in for the platform layer: checks of names.
package kd.swc.hsbp.common.util;

public final class StringCheckUtils {

    private static final String SPECIAL_CHARS = "\u3010[]\u3011";

    private StringCheckUtils() {
    }

    /** True when the name holds one of the bracket characters that formulas use to name their elements. */
    public static boolean checkNameIsContainSpecialChar(String name) {
        if (name == null) {
            return false;
        }
        for (char c : SPECIAL_CHARS.toCharArray()) {
            if (name.indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }
}
