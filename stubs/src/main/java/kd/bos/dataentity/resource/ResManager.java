// Stand-in for the host platform: resource texts; the text given is the text returned, formatted with its arguments
// ("{0}" places by MessageFormat, others by String.format).
package kd.bos.dataentity.resource;

import java.text.MessageFormat;
import java.util.Locale;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        if (args == null || args.length == 0) {
            return description;
        }
        // Texts with numbered places ({0}) take their arguments as message formats do, the others as String.format.
        return description.contains("{0}") ? MessageFormat.format(description.replace("'", "''"), args)
            : String.format(Locale.ROOT, description, args);
    }
}
