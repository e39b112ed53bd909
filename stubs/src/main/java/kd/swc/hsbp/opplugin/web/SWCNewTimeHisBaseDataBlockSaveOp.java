// Stand-in for the platform layer: the save of time-axis versions edited as a block; after the host stored them,
// each business object's versions are laid end to end by effective date, and the latest is the one in force.
package kd.swc.hsbp.opplugin.web;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class SWCNewTimeHisBaseDataBlockSaveOp extends SWCDataBaseOp {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        Set<Long> boids = new LinkedHashSet<>();
        String entity = null;
        for (DynamicObject version : e.getDataEntities()) {
            boids.add(version.getLong("boid"));
            entity = version.getDataEntityType().getName();
        }
        for (Long boid : boids) {
            List<DynamicObject> versions = Store.query(entity, new QFilter("boid", "=", boid), new QFilter("id", "!=", boid),
                new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()));
            versions.sort(Comparator.comparing(v -> v.getDate("bsed"), Comparator.nullsFirst(Comparator.naturalOrder())));
            for (int i = 0; i < versions.size(); i++) {
                DynamicObject version = versions.get(i);
                boolean last = i == versions.size() - 1;
                if (!last && versions.get(i + 1).getDate("bsed") != null) {
                    version.set("bsled", SWCDateTimeUtils.addDay(versions.get(i + 1).getDate("bsed"), -1L));
                }
                version.set("iscurrentversion", last ? "1" : "0");
                version.set("datastatus", last ? SWCHisBaseConstants.DATA_STATUS_EFFECT : SWCHisBaseConstants.DATA_STATUS_EXPIRED);
            }
            Store.save(versions.toArray(new DynamicObject[0]));
        }
    }
}
