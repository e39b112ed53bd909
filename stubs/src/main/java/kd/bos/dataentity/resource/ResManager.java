// Stand-in for the host platform: resource texts; the text given is the text returned, formatted with its arguments.
package kd.bos.dataentity.resource;

import java.util.Locale;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? description : String.format(Locale.ROOT, description, args);
    }
}
