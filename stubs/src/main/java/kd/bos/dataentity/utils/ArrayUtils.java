// Stand-in for the host platform: array checks.
package kd.bos.dataentity.utils;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
