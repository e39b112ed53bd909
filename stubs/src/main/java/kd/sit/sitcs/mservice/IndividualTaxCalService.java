// Stand-in for another product's service (sitcs, individual tax calculation): the tax calculation documents made
// from source data, on the host's in-memory store.
package kd.sit.sitcs.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class IndividualTaxCalService {

    /** The entity of the tax calculation documents; each names its source type and source data id. */
    public static final String ENTITY = "sitcs_taxcalbill";

    /**
     * Sets the business status of the documents of the given source data: param holds "srcType", "status" and
     * "data" (the source data ids).
     */
    public void updateSrcDataStatus(Map<String, Object> param) {
        QFilter filter = new QFilter("srctype", "=", param.get("srcType"));
        filter.and(new QFilter("srcdataid", "in", param.get("data")));
        List<DynamicObject> docs = Store.query(ENTITY, filter);
        for (DynamicObject doc : docs) {
            doc.set("bizstatus", param.get("status"));
        }
        Store.save(docs.toArray(new DynamicObject[0]));
    }
}
