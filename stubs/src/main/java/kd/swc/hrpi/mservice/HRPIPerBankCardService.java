// Stand-in for the person service of another product: adds and changes persons' bank cards ("hrpi_perbankcard"
// in the store, one row a version: boid is the card, iscurrentversion marks its current version).
package kd.swc.hrpi.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class HRPIPerBankCardService {

    private static final String ENTITY = "hrpi_perbankcard";

    /** Adds each card of param "dataList" under its id; a number the employee already holds is refused. */
    public Map<String, Object> addPerBankCardResult(Map<String, Object> param) {
        OperationResult result = new OperationResult();
        for (Map<String, Object> data : dataList(param)) {
            long id = ((Number) data.get("id")).longValue();
            if (isTaken(data, 0L)) {
                refuse(result, id, "银行账号已存在");
                continue;
            }
            DynamicObject card = Store.newObject(ENTITY);
            card.set("id", id);
            card.set("boid", id);
            card.set("number", "PBC" + id);
            fill(card, data);
            Store.save(card);
        }
        return answer(result);
    }

    /** Ends the current version of each card (by its boid, param "dataList") and stores the changed one as new. */
    public Map<String, Object> modifyPerBankCardResult(Map<String, Object> param) {
        OperationResult result = new OperationResult();
        for (Map<String, Object> data : dataList(param)) {
            long boid = ((Number) data.get("id")).longValue();
            List<DynamicObject> current = Store.query(ENTITY, currentFilter().and("boid", "=", boid));
            if (current.isEmpty()) {
                refuse(result, boid, "银行卡不存在");
                continue;
            }
            if (isTaken(data, boid)) {
                refuse(result, boid, "银行账号已存在");
                continue;
            }
            DynamicObject old = current.get(0);
            old.set("iscurrentversion", "0");
            DynamicObject card = Store.copy(old);
            card.set("id", Store.nextId());
            card.set("sourcevid", old.getPkValue());
            fill(card, data);
            Store.save(old, card);
        }
        return answer(result);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> dataList(Map<String, Object> param) {
        return (List<Map<String, Object>>) param.get("dataList");
    }

    private static QFilter currentFilter() {
        return new QFilter("iscurrentversion", "=", "1").and("isdelete", "=", "0");
    }

    /** True when another current card of the employee has the number. */
    private static boolean isTaken(Map<String, Object> data, long boid) {
        QFilter filter = currentFilter().and("employee", "=", data.get("employee")).and("bankcardnum", "=", data.get("bankcardnum"));
        return Store.query(ENTITY, filter).stream().anyMatch(card -> card.getLong("boid") != boid);
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject card, Map<String, Object> data) {
        for (String key : new String[] {"bankcardnum", "accountname", "bankdeposit", "accountrelation", "description", "person", "employee"}) {
            card.set(key, data.get(key));
        }
        DynamicObjectCollection purposes = new DynamicObjectCollection();
        for (Long purpose : (List<Long>) Objects.requireNonNullElse(data.get("cardpurpose"), List.of())) {
            purposes.addNew().set("fbasedataid_id", purpose);
        }
        card.set("cardpurpose", purposes);
        card.set("iscurrentversion", "1");
        card.set("isdelete", "0");
    }

    private static void refuse(OperationResult result, long pk, String message) {
        result.setSuccess(false);
        result.addErrorInfo(new ValidationErrorInfo(pk, message, ErrorLevel.Error.toString()));
    }

    private static Map<String, Object> answer(OperationResult result) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("success", Boolean.TRUE);
        answer.put("data", result);
        return answer;
    }
}
