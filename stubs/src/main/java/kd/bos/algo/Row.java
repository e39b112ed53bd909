// Stand-in for the host platform: one row of a DataSet, by column name (any case) or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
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

    public Object get(int index) {
        List<Object> list = new ArrayList<>(values.values());
        return list.get(index);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : (value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString()));
    }

    public Integer getInteger(String name) {
        Long value = getLong(name);
        return value == null ? null : value.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : new BigDecimal(value.toString());
    }

    public Boolean getBoolean(String name) {
        Object value = get(name);
        return value == null ? null : (value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }
}
