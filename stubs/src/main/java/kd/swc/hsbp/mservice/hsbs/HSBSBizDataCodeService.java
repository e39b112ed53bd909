// Stand-in for another product's service (hsbs IHSBSBizDataCodeService): business data codes from a sequence.
package kd.swc.hsbp.mservice.hsbs;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;

public final class HSBSBizDataCodeService {

    private HSBSBizDataCodeService() {
    }

    /** count new codes, each the prefix, '_' and the next number of the sequence. */
    public static List<String> getBizDataCodes(String prefix, int count) {
        List<String> codes = new ArrayList<>(count);
        for (long id : DB.genGlobalLongIds(count)) {
            codes.add(prefix + '_' + id);
        }
        return codes;
    }
}
