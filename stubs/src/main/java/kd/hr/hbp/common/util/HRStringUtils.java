// Stand-in for the platform layer: string checks.
package kd.hr.hbp.common.util;

import java.util.Objects;

public final class HRStringUtils {

    private HRStringUtils() {
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
