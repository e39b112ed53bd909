// Stand-in for the platform layer: dates as a field of an entity shows them.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class HRInteDateTimeUtil {

    private HRInteDateTimeUtil() {
    }

    public static String formatDate(String entityNumber, String field, Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
