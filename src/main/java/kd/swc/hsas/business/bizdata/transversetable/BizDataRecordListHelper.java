/*
 * Reads the data behind the business data record list. It fetches the non-recurring rows linked to
 * a set of record ids in chunks, and loads one business item group with its item entries.
 */
package kd.swc.hsas.business.bizdata.transversetable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 业务数据记录（横表）列表的查询
 */
public class BizDataRecordListHelper {

    /**
     * 业务数据记录对应的非循环业务数据，每次按batchSize条记录id查询
     */
    public DynamicObject[] batchQueryNonBizDataRecordDatas(Set<Long> bizDataRecordIds, int batchSize) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        List<Long> ids = new ArrayList<>(bizDataRecordIds);
        List<DynamicObject> datas = new ArrayList<>(ids.size());
        // Ids are copied to a list so they can be cut by index. With batchSize 500 and 1200 ids,
        // the filters cover 0–499, 500–999 and 1000–1199, and results are appended in that order.
        // batchSize must be above zero for the loop to advance.
        for (int from = 0; from < ids.size(); from += batchSize) {
            QFilter filter = new QFilter("bizdatarecord", "in", ids.subList(from, Math.min(from + batchSize, ids.size())));
            datas.addAll(Arrays.asList(helper.query(
                "id,bizdatarecord,salaryfile,org,payrollregion,payrollgroup,adminorg,empgroup", new QFilter[] {filter})));
        }
        return datas.toArray(new DynamicObject[0]);
    }

    /**
     * 业务项目组及其业务项目明细（entryentity.bizitem）
     */
    public DynamicObject getBizItemInfoByBizItemGroupId(Long bizItemGroupId) {
        // Loads the group by primary key with its name and the business item of each entry row.
        return new SWCDataServiceHelper("hsbs_bizitemgroup").queryOne("id,name,entryentity.bizitem", bizItemGroupId);
    }
}
