// Stand-in for the host platform: a text in several languages, by language code.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class LocaleString extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public static final String LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(LANG, value);
    }

    /** The text in the user's language, else the first one held. */
    public String getLocaleValue() {
        String value = get(LANG);
        return value != null || isEmpty() ? value : values().iterator().next();
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
