// Stand-in for the platform layer: the precision and rounding base data of items, read from the store.
package kd.swc.hsbp.business.item.utils;

import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class ItemDataUtils {

    private ItemDataUtils() {
    }

    /** The scale of a data precision (hsbs_dataprecision), 10 when there is none. */
    public static int getScal(long dataPrecisionId) {
        DynamicObject precision = Store.find("hsbs_dataprecision", dataPrecisionId);
        return precision == null ? 10 : precision.getInt("scale");
    }

    /** The rounding mode a rounding rule (hsbs_dataround) names by its number, half-up when there is none. */
    public static RoundingMode getRoundingMode(long dataRoundId) {
        DynamicObject round = Store.find("hsbs_dataround", dataRoundId);
        return round == null ? RoundingMode.HALF_UP : RoundingMode.valueOf(round.getString("number"));
    }
}
