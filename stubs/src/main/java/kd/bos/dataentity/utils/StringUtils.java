// Stand-in for the host platform: string checks.
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.stream.Collectors;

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

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static String join(Collection<?> items, String separator) {
        return items.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }
}
