// Stand-in for the platform layer: time-axis base data on the store; every version is a row of its own whose
// "boid" names the business object, "bsed"/"bsled" bound it, and "iscurrentversion" marks the one in force.
package kd.swc.hsbp.business.historynew;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public final class BaseDataHisHelper {

    private BaseDataHisHelper() {
    }

    /** Narrows the filter to the versions in force. */
    public static QFilter addHisCurrFilter(QFilter filter) {
        return filter.and(new QFilter("iscurrentversion", "=", "1"));
    }

    /** Narrows the filter to the version rows ("datastatus" "1" in force, "2" past), leaving out the business objects. */
    public static QFilter addHisVerFilter(QFilter filter) {
        return filter.and(new QFilter("datastatus", "in", new String[] {"1", "2"}));
    }

    /**
     * Stores each new version of its business object: the versions that reach into its effective date end the day
     * before and leave force, and the new one is in force.
     */
    public static HisResponse<VersionChangeRespData> saveTimeVersion(DynamicObject[] versions, boolean isBatch) {
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject version : versions) {
            String entity = version.getDataEntityType().getName();
            long boid = version.getLong("boid");
            for (DynamicObject old : Store.query(entity, new QFilter("boid", "=", boid), new QFilter("id", "!=", boid),
                    new QFilter("iscurrentversion", "=", "1"))) {
                if (version.getDate("bsed") != null) {
                    old.set("bsled", SWCDateTimeUtils.addDay(version.getDate("bsed"), -1L));
                }
                old.set("iscurrentversion", "0");
                old.set("datastatus", "2");
                changed.add(old);
            }
            version.setPkValue(Store.nextId());
            version.set("iscurrentversion", "1");
            version.set("datastatus", "1");
            changed.add(version);
        }
        Store.save(changed.toArray(new DynamicObject[0]));
        return new HisResponse<>();
    }
}
