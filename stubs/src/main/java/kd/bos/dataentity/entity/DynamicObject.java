// Stand-in for the host platform: an entity's values by property name; its type's name is the entity number.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    private DynamicObject parent;

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The values held, by property name: the host's own view of the object. */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0 || values.containsKey(name)) {
            return values.get(name);
        }
        Object head = values.get(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        if (head instanceof Number && "id".equals(rest)) {
            return head;
        }
        return null;
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(name, value);
    }

    /** The object whose entry row this is, or null. */
    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        values.put("id", pk);
    }

    /** The text of a value; a date gives its yyyy-MM-dd text, with its time when it has one. */
    public String getString(String name) {
        Object value = get(name);
        if (value instanceof Date) {
            return dateText((Date) value);
        }
        return value == null ? null : String.valueOf(value);
    }

    /** A date's yyyy-MM-dd text, with " HH:mm:ss" when it has a time. */
    public static String dateText(Date date) {
        String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString();
        SimpleDateFormat format = new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value instanceof Number && ((Number) value).longValue() != 0L) {
            DynamicObject ref = new DynamicObject(new DynamicObjectType(""));
            ref.set("id", ((Number) value).longValue());
            return ref;
        }
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name));
        set(name, rows);
        return rows;
    }

    private static long toLong(Object value) {
        if (value == null || "".equals(value)) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        return Long.parseLong(value.toString().trim());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
