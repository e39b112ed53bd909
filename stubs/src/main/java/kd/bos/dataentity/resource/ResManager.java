// Stand-in for the host platform: resource texts; the text given is the text returned, formatted with its arguments.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;
import java.util.Locale;

public final class ResManager {

    private ResManager() {
    }

    /** A text with "{0}" places is filled as MessageFormat fills it, any other as String.format. */
    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        if (args == null || args.length == 0) {
            return description;
        }
        return description.matches("(?s).*\\{\\d+}.*") ? MessageFormat.format(description, args)
            : String.format(Locale.ROOT, description, args);
    }

    public static String getLocaleString(String description, String resourceId, String systemType) {
        return description;
    }
}
