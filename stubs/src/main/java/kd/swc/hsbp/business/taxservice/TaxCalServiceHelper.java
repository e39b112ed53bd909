// Stand-in for the platform layer: whether a calculation task calculates individual tax.
package kd.swc.hsbp.business.taxservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class TaxCalServiceHelper {

    private TaxCalServiceHelper() {
    }

    /** True when the task (hsas_calpayrolltask) has tax calculation enabled. */
    public static Boolean getTaxCalEnableStatusByTaskId(Long taskId) {
        DynamicObject task = Store.find("hsas_calpayrolltask", taskId);
        return task != null && task.getBoolean("taxcalenable");
    }
}
