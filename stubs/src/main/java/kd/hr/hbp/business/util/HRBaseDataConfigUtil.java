// Stand-in for the platform layer: the base data settings of an entity, kept in the store as hbp_basedataconfig
// rows naming their entity in "entitynumber".
package kd.hr.hbp.business.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class HRBaseDataConfigUtil {

    private HRBaseDataConfigUtil() {
    }

    /** Whether the entity's data must be audited; an entity without settings needs no audit. */
    public static boolean getAudit(String entityNumber) {
        List<DynamicObject> configs = Store.query("hbp_basedataconfig", new QFilter("entitynumber", "=", entityNumber));
        return !configs.isEmpty() && configs.get(0).getBoolean("audit");
    }
}
