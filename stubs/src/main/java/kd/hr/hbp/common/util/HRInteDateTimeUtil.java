// Stand-in for the platform layer: dates written as the entity's date field shows them (by day here).
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class HRInteDateTimeUtil {

    private HRInteDateTimeUtil() {
    }

    public static String formatDate(String entityNumber, String fieldKey, Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
