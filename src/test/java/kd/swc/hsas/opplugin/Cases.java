/*
 * Loads a named JSON case file from the classpath, hands its text to OperationServiceImpl.runCase
 * and parses the returned text as one fastjson object. The other methods only read that object.
 * "errors" is read as a list of pk/message pairs, and "store" and "sql" as arrays of rows per
 * entity or table. "sent", "message" and "success" are read as they stand. An instance is built
 * only by run and never changes afterwards.
 */
package kd.swc.hsas.opplugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.service.operation.OperationServiceImpl;

/** Runs a case file under src/test/resources/cases through the start and reads its printed result. */
public final class Cases {

    /**
     * The whole parsed result of one run, read by every accessor.
     */
    private final JSONObject result;

    private Cases(JSONObject result) {
        this.result = result;
    }

    public static Cases run(String name) {
        // The name is a path under /cases on the classpath, so "caltask/tplsave.json" reads
        // /cases/caltask/tplsave.json; the bytes are decoded as UTF-8.
        try (InputStream in = Cases.class.getResourceAsStream("/cases/" + name)) {
            return new Cases(JSON.parseObject(OperationServiceImpl.runCase(new String(in.readAllBytes(), StandardCharsets.UTF_8))));
        } catch (IOException e) {
            // An I/O failure while reading is rethrown unchecked, so tests need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    public boolean success() {
        // fastjson's getBooleanValue gives false when the key is missing.
        return result.getBooleanValue("success");
    }

    /** The error messages given for one primary key. */
    public List<String> errors(long pk) {
        // Messages keep the order of the errors array, and a key with none gives an empty list,
        // which tests use to show a record passed. Since getLongValue reads a missing pk as 0,
        // asking for pk 0 would also match errors that carry no pk.
        return result.getJSONArray("errors").stream().map(JSONObject.class::cast)
            .filter(error -> error.getLongValue("pk") == pk).map(error -> error.getString("message")).collect(Collectors.toList());
    }

    /** An entity as the store holds it after the run, or null. */
    public JSONObject stored(String entity, long id) {
        // Null comes back both when the entity has no array in the store and when no row has this
        // id. If several rows share one id, the first wins.
        JSONArray rows = result.getJSONObject("store").getJSONArray(entity);
        return rows == null ? null : rows.stream().map(JSONObject.class::cast).filter(row -> row.getLongValue("id") == id).findFirst().orElse(null);
    }

    public List<JSONObject> stored(String entity) {
        JSONArray rows = result.getJSONObject("store").getJSONArray(entity);
        // A missing entity gives an empty list, so callers can check size or emptiness without a
        // null test.
        return rows == null ? List.of() : rows.stream().map(JSONObject.class::cast).collect(Collectors.toList());
    }

    /** The rows of a table of the database after the run. */
    public List<JSONObject> table(String table) {
        // Works like stored(entity), but reads the "sql" section, keyed by table name.
        JSONArray rows = result.getJSONObject("sql").getJSONArray(table);
        return rows == null ? List.of() : rows.stream().map(JSONObject.class::cast).collect(Collectors.toList());
    }

    public List<JSONObject> sent() {
        return result.getJSONArray("sent").stream().map(JSONObject.class::cast).collect(Collectors.toList());
    }

    public String message() {
        return result.getString("message");
    }
}
