// Stand-in for the host platform: the one in-memory store of entities by entity number and id, shared by the
// data services of the host and of its platform layers.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static Map<String, LinkedHashMap<Long, DynamicObject>> entities = new LinkedHashMap<>();

    private static final AtomicLong SEQUENCE = new AtomicLong(1_000_000L);

    private Store() {
    }

    public static synchronized void clear() {
        entities = new LinkedHashMap<>();
        SEQUENCE.set(1_000_000L);
    }

    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    public static synchronized Map<String, LinkedHashMap<Long, DynamicObject>> all() {
        return entities;
    }

    /** A new empty entity of the given entity number. */
    public static DynamicObject newObject(String entity) {
        return new DynamicObject(new DynamicObjectType(entity));
    }

    public static synchronized List<DynamicObject> query(String entity, QFilter... filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            if (QFilter.matches(obj, filters)) {
                found.add(copy(obj));
            }
        }
        return found;
    }

    public static synchronized DynamicObject find(String entity, Object id) {
        DynamicObject obj = table(entity).get(toId(id));
        return obj == null ? null : copy(obj);
    }

    /** Stores copies of the objects; new objects and entry rows get their ids from the sequence first. */
    public static synchronized DynamicObject[] save(DynamicObject... objs) {
        for (DynamicObject obj : objs) {
            assignIds(obj);
            table(obj.getDataEntityType().getName()).put(toId(obj.getPkValue()), copy(obj));
        }
        return objs;
    }

    public static synchronized int delete(String entity, Collection<?> ids) {
        int count = 0;
        for (Object id : ids) {
            if (table(entity).remove(toId(id)) != null) {
                count++;
            }
        }
        return count;
    }

    public static synchronized int delete(String entity, QFilter... filters) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject obj : query(entity, filters)) {
            ids.add(toId(obj.getPkValue()));
        }
        return delete(entity, ids);
    }

    public static synchronized Map<String, LinkedHashMap<Long, DynamicObject>> snapshot() {
        Map<String, LinkedHashMap<Long, DynamicObject>> copy = new LinkedHashMap<>();
        entities.forEach((name, rows) -> {
            LinkedHashMap<Long, DynamicObject> copied = new LinkedHashMap<>();
            rows.forEach((id, obj) -> copied.put(id, copy(obj)));
            copy.put(name, copied);
        });
        return copy;
    }

    public static synchronized void restore(Map<String, LinkedHashMap<Long, DynamicObject>> snapshot) {
        entities = snapshot;
    }

    public static long toId(Object id) {
        if (id instanceof DynamicObject) {
            return toId(((DynamicObject) id).getPkValue());
        }
        if (id == null || "".equals(id)) {
            return 0L;
        }
        return id instanceof Number ? ((Number) id).longValue() : Long.parseLong(id.toString());
    }

    public static List<Object> toList(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return new ArrayList<>(Arrays.asList((Object[]) value));
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long v : (long[]) value) {
                list.add(v);
            }
            return list;
        }
        List<Object> list = new ArrayList<>();
        list.add(value);
        return list;
    }

    public static DynamicObject copy(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        obj.getValues().forEach((key, value) -> copy.set(key, copyValue(value)));
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            return copy((DynamicObject) value);
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType());
            rows.forEach(row -> copied.add(copy(row)));
            return copied;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    /**
     * Flat rows keyed by the select text ("org.id", or the alias after " as "); a reference gives its id, and a
     * field of an entry gives one row for each entry row that meets the filters too, as a query joined to its entry.
     */
    public static DynamicObjectCollection project(List<DynamicObject> objs, String select, QFilter... filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("row"));
        String[] fields = select == null || select.trim().isEmpty() ? new String[] {"id"} : select.split(",");
        for (DynamicObject obj : objs) {
            String entry = null;
            for (String field : fields) {
                String path = field.trim().split("\\s+")[0];
                int dot = path.indexOf('.');
                if (dot > 0 && obj.get(path.substring(0, dot)) instanceof DynamicObjectCollection) {
                    entry = path.substring(0, dot);
                }
            }
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry == null) {
                entryRows.add(null);
            } else {
                entryRows.addAll(obj.getDynamicObjectCollection(entry));
            }
            for (DynamicObject entryRow : entryRows) {
                if (entryRow != null && !QFilter.matches(entryView(obj, entry, entryRow), filters)) {
                    continue;
                }
                DynamicObject row = rows.addNew();
                for (String field : fields) {
                    String[] parts = field.trim().split("\\s+(?i:as)\\s+");
                    String path = parts[0].trim();
                    Object value;
                    if (entry != null && path.startsWith(entry + ".")) {
                        value = entryRow.get(path.substring(entry.length() + 1));
                    } else {
                        value = obj.get(path);
                    }
                    if (value instanceof DynamicObject) {
                        value = ((DynamicObject) value).getPkValue();
                    }
                    row.set(parts.length > 1 ? parts[1].trim() : path, value);
                }
            }
        }
        return rows;
    }

    /** The object with one row of the entry in place of them all. */
    private static DynamicObject entryView(DynamicObject obj, String entry, DynamicObject entryRow) {
        DynamicObject view = new DynamicObject(obj.getDataEntityType());
        view.getValues().putAll(obj.getValues());
        DynamicObjectCollection one = new DynamicObjectCollection(obj.getDynamicObjectCollection(entry).getDynamicObjectType());
        one.add(entryRow);
        view.set(entry, one);
        return view;
    }

    private static void assignIds(DynamicObject obj) {
        if (toId(obj.getPkValue()) == 0L) {
            obj.setPkValue(nextId());
        }
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                    if (row.get("seq") == null) {
                        row.set("seq", seq);
                    }
                    seq++;
                }
            }
        }
    }

    private static LinkedHashMap<Long, DynamicObject> table(String entity) {
        return entities.computeIfAbsent(entity, key -> new LinkedHashMap<>());
    }
}
