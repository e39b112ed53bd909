// Stand-in for the platform layer: collection helpers.
package kd.swc.hsbp.common.util;

import java.util.Collection;
import java.util.stream.Collectors;

public final class SWCListUtils {

    private SWCListUtils() {
    }

    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public static String join(Collection<?> list, String separator) {
        return list == null ? "" : list.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }
}
