// Stand-in for the platform layer: object checks.
package kd.swc.hsbp.common.util;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public final class SWCObjectUtils {

    private SWCObjectUtils() {
    }

    /** Null, an empty text, collection, map or array is empty. */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        return obj instanceof Object[] && ((Object[]) obj).length == 0;
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
