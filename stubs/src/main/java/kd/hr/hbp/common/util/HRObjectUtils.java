// Stand-in for the platform layer: checks on objects.
package kd.hr.hbp.common.util;

import java.util.Collection;
import java.util.Map;

public final class HRObjectUtils {

    private HRObjectUtils() {
    }

    /** True for null, an empty text, collection, map or array. */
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
}
