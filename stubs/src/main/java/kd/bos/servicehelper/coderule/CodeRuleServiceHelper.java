// Stand-in for the host platform: code rules, kept in the store as bos_coderule rows naming their entity in
// "bizobject"; numbers come from a sequence.
package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    /** The enabled code rule of the entity, or null when it has none. */
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        List<DynamicObject> rules = Store.query("bos_coderule", new QFilter("bizobject", "=", entityNumber),
            new QFilter("enable", "!=", "0"));
        return rules.isEmpty() ? null : new CodeRuleInfo();
    }
}
