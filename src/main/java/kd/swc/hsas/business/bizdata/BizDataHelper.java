package kd.swc.hsas.business.bizdata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 业务数据帮助类
 */
public class BizDataHelper {

    /** 业务数据表：定期业务数据、非定期业务数据 */
    private static final String[] BIZDATA_ENTITIES = {"hsas_recurbizdata", "hsas_nonrecurbizdata"};

    /** 业务数据上从薪资档案带出的字段 */
    private static final String[] FILE_FIELDS = {"org", "payrollregion", "payrollgroup", "adminorg", "empgroup"};

    /**
     * 将薪资档案的组织、薪酬国别、核算组、行政组织、人员组更新到引用该档案的业务数据上
     *
     * @param salaryFiles 保存后的薪资档案
     */
    public void updateFileInfoInBizDataTab(DynamicObject[] salaryFiles) {
        if (salaryFiles == null || salaryFiles.length == 0) {
            return;
        }
        Map<Long, DynamicObject> fileMap = new HashMap<>(salaryFiles.length);
        for (DynamicObject salaryFile : salaryFiles) {
            long fileId = salaryFile.getLong("salaryfile.id");
            fileMap.put(fileId == 0 ? salaryFile.getLong("id") : fileId, salaryFile);
        }
        for (String entityName : BIZDATA_ENTITIES) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
            DynamicObject[] bizDatas = helper.query("id,salaryfile," + String.join(",", FILE_FIELDS),
                new QFilter[] {new QFilter("salaryfile.id", "in", fileMap.keySet())});
            if (bizDatas.length == 0) {
                continue;
            }
            for (DynamicObject bizData : bizDatas) {
                DynamicObject salaryFile = fileMap.get(bizData.getLong("salaryfile.id"));
                for (String field : FILE_FIELDS) {
                    bizData.set(field, salaryFile.get(field));
                }
            }
            helper.update(bizDatas);
        }
    }
}
