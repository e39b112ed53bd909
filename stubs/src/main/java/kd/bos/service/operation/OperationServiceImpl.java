// Stand-in for the host platform: runs an operation as the host runs it, and is the start: given a case file, it
// runs one operation through the stand-in and prints the result as JSON.
package kd.bos.service.operation;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.host.Case;
import kd.bos.host.Store;

public class OperationServiceImpl {

    private static final String DAY = "\\d{4}-\\d{2}-\\d{2}";

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: OperationServiceImpl <case.json>");
            System.exit(2);
        }
        System.out.println(runCase(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)));
    }

    /** Runs a case file's operation on the case's store and gives the printed result. */
    public static String runCase(String caseJson) {
        JSONObject spec = JSON.parseObject(caseJson, Feature.OrderedField);
        Store.clear();
        Case.clear();
        DB.reset();
        JSONObject context = spec.getJSONObject("context");
        if (context != null) {
            RequestContext.get().setCurrUserId(context.getLongValue("user"));
            RequestContext.get().setOrgId(context.getLongValue("org"));
        }
        JSONObject store = spec.getJSONObject("store");
        if (store != null) {
            for (String entity : store.keySet()) {
                for (Object obj : store.getJSONArray(entity)) {
                    Store.save(toEntity(entity, (JSONObject) obj));
                }
            }
        }
        for (Object sql : listOf(spec.getJSONArray("sql"))) {
            DB.execute(null, sql.toString());
        }
        listOf(spec.getJSONArray("workflow")).forEach(key -> Case.WORKFLOW.add(key.toString()));
        listOf(spec.getJSONArray("denied")).forEach(key -> Case.DENIED.add(key.toString()));
        JSONObject caches = spec.getJSONObject("cache");
        if (caches != null) {
            caches.forEach((name, values) -> ((JSONObject) values).forEach((key, value) ->
                Case.CACHE.computeIfAbsent(name, cache -> new LinkedHashMap<>()).put(key, toValue(key, value))));
        }
        JSONObject pages = spec.getJSONObject("pages");
        if (pages != null) {
            pages.forEach((page, values) -> ((JSONObject) values).forEach((key, value) -> Case.PAGES.computeIfAbsent(page,
                cache -> new LinkedHashMap<>()).put(key, value instanceof String ? value : JSON.toJSONString(value))));
        }

        JSONObject op = spec.getJSONObject("operation");
        String entity = op.getString("entity");
        List<Object> plugins = new ArrayList<>();
        for (Object name : listOf(op.getJSONArray("plugins"))) {
            try {
                plugins.add(Class.forName(name.toString()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot start plug-in " + name, e);
            }
        }
        List<DynamicObject> data = new ArrayList<>();
        for (Object id : listOf(op.getJSONArray("ids"))) {
            DynamicObject found = Store.find(entity, id);
            if (found == null) {
                throw new IllegalArgumentException("no " + entity + " with id " + id + " in the store");
            }
            data.add(found);
        }
        for (Object obj : listOf(op.getJSONArray("data"))) {
            data.add(toEntity(entity, (JSONObject) obj));
            Case.HANDED.add(data.get(data.size() - 1));
        }
        OperateOption option = OperateOption.create();
        JSONObject variables = op.getJSONObject("variables");
        if (variables != null) {
            variables.forEach((key, value) -> option.setVariableValue(key, String.valueOf(value)));
        }
        OperationResult result = new OperationServiceImpl().invoke(entity, op.getString("key"), plugins,
            data.toArray(new DynamicObject[0]), option);
        return JSON.toJSONString(print(result), SerializerFeature.PrettyFormat, SerializerFeature.DisableCircularReferenceDetect);
    }

    /** A nested operation: the host's own action on the entities, run as the host runs every operation. */
    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        String entity = dataEntities.length == 0 ? "" : dataEntities[0].getDataEntityType().getName();
        // The nested operation runs no plug-ins or validators here, unlike the host, which runs
        // those registered on the entity's operation.
        return invoke(entity, operationKey, new ArrayList<>(), dataEntities, option);
    }

    /** Runs the plug-ins and validators given (in that order) and the host's own action for the key. */
    public OperationResult invoke(String entity, String key, List<Object> plugins, DynamicObject[] data, OperateOption option) {
        OperationResult result = new OperationResult();
        MainEntityType type = new MainEntityType(entity);
        List<AbstractOperationServicePlugIn> ops = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        for (Object plugin : plugins) {
            if (plugin instanceof AbstractOperationServicePlugIn) {
                ops.add((AbstractOperationServicePlugIn) plugin);
            } else {
                validators.add((AbstractValidator) plugin);
            }
        }
        try {
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            for (AbstractOperationServicePlugIn plugin : ops) {
                plugin.setContext(type, option, result);
                plugin.initialize(new InitOperationArgs());
                plugin.onPreparePropertys(prepare);
            }
            for (AbstractOperationServicePlugIn plugin : ops) {
                plugin.onAddValidators(new AddValidatorsEventArgs(validators));
            }
            List<ExtendedDataEntity> valid = validate(entity, key, option, validators, data, result);
            if (data.length > 0 && valid.isEmpty()) {
                result.setSuccess(false);
                return result;
            }
            BeforeOperationArgs before = new BeforeOperationArgs(key, valid);
            for (AbstractOperationServicePlugIn plugin : ops) {
                plugin.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    result.setSuccess(false);
                    result.setMessage(before.getCancelMessage());
                    return result;
                }
            }
            DynamicObject[] entities = before.getDataEntities();
            TXHandle tx = TX.required();
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(key, entities);
                for (AbstractOperationServicePlugIn plugin : ops) {
                    plugin.beginOperationTransaction(begin);
                }
                entities = begin.getDataEntities();
                if ("delete".equals(key)) {
                    entities = unreferenced(entity, option, entities, result);
                }
                hostAction(entity, key, entities);
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(key, entities);
                for (AbstractOperationServicePlugIn plugin : ops) {
                    plugin.endOperationTransaction(end);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                for (AbstractOperationServicePlugIn plugin : ops) {
                    plugin.rollbackOperation(new RollbackOperationArgs(key, entities));
                }
                throw e;
            }
            AfterOperationArgs after = new AfterOperationArgs(key, entities);
            for (AbstractOperationServicePlugIn plugin : ops) {
                plugin.afterExecuteOperationTransaction(after);
            }
            Arrays.stream(entities).forEach(obj -> result.getSuccessPkIds().add(obj.getPkValue()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            result.setSuccess(false);
            result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        return result;
    }

    /** Runs each validator on the entities still valid; an entity given an error leaves the batch. */
    private static List<ExtendedDataEntity> validate(String entity, String key, OperateOption option,
            List<AbstractValidator> validators, DynamicObject[] data, OperationResult result) {
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (DynamicObject obj : data) {
            valid.add(new ExtendedDataEntity(obj));
        }
        for (AbstractValidator validator : validators) {
            validator.setContext(entity, key, option);
            validator.setDataEntities(valid.toArray(new ExtendedDataEntity[0]));
            validator.initialize();
            validator.validate();
            for (Object[] message : validator.getMessages()) {
                ExtendedDataEntity target = (ExtendedDataEntity) message[0];
                ErrorLevel level = (ErrorLevel) message[2];
                result.addErrorInfo(new ValidationErrorInfo(target == null ? null : target.getBillPkId(), (String) message[1], level.toString()));
                if (level != ErrorLevel.Warning) {
                    valid.remove(target);
                }
            }
        }
        return valid;
    }

    /**
     * The delete's reference check, after the plug-ins' own work in the transaction: base data (an entity holding no
     * billstatus; bills are not checked) that another stored entity still refers to, by a field or an entry field named
     * after the entity number without its app prefix, is refused and not deleted; the entity numbers in the option's
     * ignorerefentityids (comma-separated) are not looked at.
     */
    private static DynamicObject[] unreferenced(String entity, OperateOption option, DynamicObject[] entities, OperationResult result) {
        String field = entity.substring(entity.indexOf('_') + 1);
        List<String> ignored = Arrays.asList(option.getVariableValue("ignorerefentityids", "").split(","));
        List<DynamicObject> kept = new ArrayList<>();
        for (DynamicObject target : entities) {
            if (target.containsProperty("billstatus")) {
                kept.add(target);
                continue;
            }
            long id = Store.toId(target.getPkValue());
            String referrer = Store.all().entrySet().stream().filter(table -> !ignored.contains(table.getKey())
                    && table.getValue().values().stream().anyMatch(row -> refersTo(row, field, id)))
                .map(Map.Entry::getKey).findFirst().orElse(null);
            if (referrer == null) {
                kept.add(target);
            } else {
                result.addErrorInfo(new ValidationErrorInfo(id, "数据已被“" + referrer + "”引用，不能删除。", ErrorLevel.Error.toString()));
            }
        }
        return kept.toArray(new DynamicObject[0]);
    }

    private static boolean refersTo(DynamicObject row, String field, long id) {
        Object value = row.get(field);
        if ((value instanceof DynamicObject || value instanceof Number) && Store.toId(value) == id) {
            return true;
        }
        return row.getValues().values().stream().anyMatch(entry -> entry instanceof DynamicObjectCollection
            && ((DynamicObjectCollection) entry).stream().anyMatch(entryRow -> refersTo(entryRow, field, id)));
    }

    /** The host's own action: save stores, delete removes, the status and enable keys set their field and store. */
    private static void hostAction(String entity, String key, DynamicObject[] entities) {
        switch (key) {
            case "save":
                Store.save(entities);
                break;
            case "delete":
                Store.delete(entity, Arrays.stream(entities).map(DynamicObject::getPkValue).collect(Collectors.toList()));
                break;
            case "submit":
                setAndSave(entities, statusField(entities), "B");
                break;
            case "unsubmit":
            case "unaudit":
                setAndSave(entities, statusField(entities), "A");
                break;
            case "audit":
                setAndSave(entities, statusField(entities), "C");
                break;
            case "enable":
                setAndSave(entities, "enable", "1");
                break;
            case "disable":
                setAndSave(entities, "enable", "0");
                break;
            default:
                break;
        }
    }

    /** The field that holds the entities' status: billstatus, or auditstatus (business data), or status. */
    private static String statusField(DynamicObject[] entities) {
        for (String field : new String[] {"billstatus", "auditstatus"}) {
            if (entities.length > 0 && entities[0].containsProperty(field)) {
                return field;
            }
        }
        return "status";
    }

    private static void setAndSave(DynamicObject[] entities, String field, String value) {
        for (DynamicObject obj : entities) {
            obj.set(field, value);
        }
        Store.save(entities);
    }

    private static List<Object> listOf(JSONArray array) {
        return array == null ? new ArrayList<>() : array;
    }

    /** A case file's entity, its type being the metadata of its main entity. */
    private static DynamicObject toEntity(String entity, JSONObject json) {
        return toObject(EntityMetadataCache.getDataEntityType(entity), json);
    }

    /** A case file's object as a DynamicObject: dates, longs, BigDecimals, references and entry rows. */
    public static DynamicObject toObject(String entity, JSONObject json) {
        return toObject(new DynamicObjectType(entity), json);
    }

    private static DynamicObject toObject(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        json.forEach((key, value) -> obj.set(key, toValue(key, value)));
        return obj;
    }

    private static Object toValue(String key, Object value) {
        if (value instanceof JSONObject) {
            return toObject("", (JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            if (!array.isEmpty() && !(array.get(0) instanceof JSONObject)) {
                List<Object> list = new ArrayList<>();
                array.forEach(item -> list.add(toValue(key, item)));
                return list;
            }
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key));
            array.forEach(row -> rows.add(toObject(key, (JSONObject) row)));
            return rows;
        }
        if (value instanceof Integer || value instanceof Short) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).matches(DAY + "( \\d{2}:\\d{2}:\\d{2})?")) {
            return parseDate((String) value);
        }
        return value;
    }

    /** The date a text names, or the text itself when it names no real date. */
    private static Object parseDate(String text) {
        DynamicObject holder = new DynamicObject();
        holder.set("d", text);
        try {
            return holder.getDate("d");
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private static Map<String, Object> print(OperationResult result) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", result.isSuccess());
        if (result.getMessage() != null) {
            out.put("message", result.getMessage());
        }
        List<Object> errors = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("pk", info.getPkValue());
            error.put("level", info.getErrorLevel());
            error.put("message", info.getMessage());
            errors.add(error);
        }
        out.put("errors", errors);
        Map<String, Object> store = new LinkedHashMap<>();
        Store.all().forEach((name, rows) -> {
            if (!rows.isEmpty()) {
                store.put(name, printValue(new ArrayList<>(rows.values())));
            }
        });
        out.put("store", store);
        Map<String, Object> sql = new LinkedHashMap<>();
        for (Map.Entry<String, List<Row>> table : DB.dump().entrySet()) {
            if (!table.getValue().isEmpty()) {
                List<Object> rows = new ArrayList<>();
                table.getValue().forEach(row -> rows.add(printValue(row.getValues())));
                sql.put(table.getKey(), rows);
            }
        }
        out.put("sql", sql);
        out.put("sent", printValue(Case.SENT));
        return out;
    }

    private static Object printValue(Object value) {
        if (value instanceof DynamicObject) {
            return printValue(((DynamicObject) value).getValues());
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> map.put(String.valueOf(key), printValue(item)));
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(item -> list.add(printValue(item)));
            return list;
        }
        if (value instanceof Object[]) {
            return printValue(Arrays.asList((Object[]) value));
        }
        if (value instanceof Date) {
            return DynamicObject.dateText((Date) value);
        }
        return value;
    }
}
