// Stand-in for the platform layer: code rules; a new number comes from the one sequence.
package kd.swc.hsbp.business.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.host.Store;

public final class CodeRuleHelper {

    /** The error code of the exceptions that the code rules throw. */
    public static final String CODE_RULE_ERROR = "coderule";

    private CodeRuleHelper() {
    }

    /** The next number of the entity's code rule in the org. */
    public static String getNumber(DynamicObject dataEntity, String orgId) {
        return dataEntity.getDataEntityType().getName().toUpperCase().replace('_', '-') + "-" + Store.nextId();
    }

    /** The message of an exception thrown by a code rule, or null for any other exception. */
    public static String getCodeRuleExceptionInfo(Exception exception) {
        if (exception instanceof KDException && CODE_RULE_ERROR.equals(((KDException) exception).getErrorCode().getCode())) {
            return exception.getMessage();
        }
        return null;
    }
}
