// Stand-in for the platform layer: dates shown as a field of an entity shows them; the stand-in's date fields all
// show the day.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class HRInteDateTimeUtil {

    private HRInteDateTimeUtil() {
    }

    public static String formatDate(String entity, String field, Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
