// Stand-in for the platform layer: the bank card settings; "hsbp_perbankcardparam" rows of the store hold the
// switch "updatesetting" (whether a card change updates the pay settings), on when no row sets it.
package kd.swc.hsbp.business.perbankcard;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class PerBankcardServiceHelper {

    private PerBankcardServiceHelper() {
    }

    public static boolean getUpdateSettingStatus() {
        List<DynamicObject> params = Store.query("hsbp_perbankcardparam");
        return params.isEmpty() || params.get(0).get("updatesetting") == null || params.get(0).getBoolean("updatesetting");
    }
}
