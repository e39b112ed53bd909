// Stand-in for the hsbs service IHSBSBizDataCodeService: business data codes, the prefix and a number from the
// one sequence.
package kd.swc.hsbs.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;

public class HSBSBizDataCodeService {

    /** count new codes "<prefix>_<number>", each number new. */
    public List<String> getBizDataCodes(String codePrefix, int count) {
        List<String> codes = new ArrayList<>(count);
        for (long id : DB.genGlobalLongIds(count)) {
            codes.add(codePrefix + "_" + id);
        }
        return codes;
    }
}
