// Stand-in for the host platform: the rows of a query, read once.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final Iterator<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return rows.next();
    }

    /** The rows left, each set of values once. */
    public DataSet distinct() {
        Map<Map<String, Object>, Row> distinct = new LinkedHashMap<>();
        rows.forEachRemaining(row -> distinct.putIfAbsent(row.getValues(), row));
        return new DataSet(new ArrayList<>(distinct.values()));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
    }
}
