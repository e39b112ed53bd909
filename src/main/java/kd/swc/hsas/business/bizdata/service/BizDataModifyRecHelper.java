/*
 * Turns a list of modify-record entities into rows of hsas_bizdatamodifyrecord and saves them in
 * one call. Each entity's fields are copied one to one onto an empty row, and the audit fields are
 * filled from the current request.
 */
package kd.swc.hsas.business.bizdata.service;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 业务数据修改记录（hsas_bizdatamodifyrecord）的保存
 */
public final class BizDataModifyRecHelper {

    /**
     * Holds only static methods and is never instantiated.
     */
    private BizDataModifyRecHelper() {
    }

    /**
     * Saves one modify record for each entity given, made by the current user now.
     */
    public static void saveBizDataModifyRec(List<BizDataModifyRecEntity> dataModifyRecs) {
        // Null or empty input saves nothing and creates no data helper.
        if (dataModifyRecs == null || dataModifyRecs.isEmpty()) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bizdatamodifyrecord");
        // User and time are read once outside the loop. Every row saved by one call therefore
        // carries the same user as creator and modifier, and the same instant as create and modify
        // time.
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        // The array is sized to the list and filled by index, so row i matches entity i and the
        // whole batch goes to a single save at the end.
        DynamicObject[] records = new DynamicObject[dataModifyRecs.size()];
        for (int i = 0; i < records.length; i++) {
            BizDataModifyRecEntity rec = dataModifyRecs.get(i);
            DynamicObject record = helper.generateEmptyDynamicObject();
            record.set("salaryfile", rec.getSalaryFileId());
            record.set("bizitem", rec.getBizItemId());
            record.set("bizitemgroup", rec.getBizItemGroupId());
            record.set("bizdatanum", rec.getBizDataNum());
            record.set("opbizdatanum", rec.getOpBizDataNum());
            record.set("updatefield", rec.getUpdateField());
            record.set("beforeupdate", rec.getBeforeUpdate());
            record.set("afterupdate", rec.getAfterUpdate());
            record.set("description", rec.getDescription());
            record.set("datasources", rec.getDataSources());
            record.set("operate", rec.getOperate());
            record.set("dataid", rec.getDataId());
            record.set("modeltype", rec.getModelType());
            record.set("creator", userId);
            record.set("createtime", now);
            record.set("modifier", userId);
            record.set("modifytime", now);
            records[i] = record;
        }
        helper.save(records);
    }
}
