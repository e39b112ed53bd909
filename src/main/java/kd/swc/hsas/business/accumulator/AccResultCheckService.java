package kd.swc.hsas.business.accumulator;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 累加结果校验服务
 */
public class AccResultCheckService {

    /**
     * The accumulation details (hsas_accresultdetail) of the given accumulation results, keyed by accumulation
     * result ID; results with no detail have no key.
     */
    public Map<Long, List<DynamicObject>> getAccDetailMapByAccResultId(Set<Long> accResultIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresultdetail");
        // Only the detail id and its result id are loaded. A result with no detail has no key in
        // the map rather than an empty list.
        return helper.queryOriginalCollection("id,accresult.id", new QFilter[] {new QFilter("accresult.id", "in", accResultIdSet)})
            .stream().collect(Collectors.groupingBy(obj -> obj.getLong("accresult.id")));
    }
}
