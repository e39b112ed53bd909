// Stand-in for the host platform: one row of a DataSet, by column name (any case).
package kd.bos.algo;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Row {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public Row(Map<String, Object> values) {
        values.forEach((key, value) -> this.values.put(key.toLowerCase(Locale.ROOT), value));
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        return values.get(name.toLowerCase(Locale.ROOT));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : (value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString()));
    }
}
