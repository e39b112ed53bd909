/*
 * Restores the end dates (bsled) of recurring business data that earlier operations had cut. The
 * cut log hsas_bizdatabsledrecord is searched for the given operating codes. For each logged cut,
 * every recurring row with the cut code gets its end date set back to the logged beforebsled and
 * is updated at once. Each restore is then logged twice: as a new row in the cut log, and as a
 * general modify record saved through BizDataModifyRecHelper.
 */
package kd.swc.hsas.business.bizdata.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 恢复循环业务数据的失效日期：撤销某些业务数据（驳回等）时，把因它们生效而被截断的已有数据恢复为截断前的失效日期
 */
public class BizDataRecoverBsledService {

    /**
     * 按失效日期修改记录（hsas_bizdatabsledrecord）中由这些编号的数据引起的截断，恢复被截断数据的失效日期，并记录本次恢复
     */
    public void recoverBsledDatas(List<String> opBizDataCodes, String opType, Date modifyTime, String description) {
        // Null or empty codes return before any query, so nothing is read or written.
        if (opBizDataCodes == null || opBizDataCodes.isEmpty()) {
            return;
        }
        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hsas_bizdatabsledrecord");
        SWCDataServiceHelper recurHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        long userId = RequestContext.get().getCurrUserId();
        // Only bizdatacode and beforebsled drive the restore. One logged cut may match several
        // recurring rows below.
        DynamicObject[] cuts = recordHelper.query("bizdatacode,opbizdatacode,beforebsled,afterbsled",
            new QFilter[] {new QFilter("opbizdatacode", "in", opBizDataCodes)});
        List<DynamicObject> newRecords = new ArrayList<>(cuts.length);
        List<BizDataModifyRecEntity> modifyRecs = new ArrayList<>(cuts.length);
        for (DynamicObject cut : cuts) {
            String bizDataCode = cut.getString("bizdatacode");
            // One query per logged cut. Rows are matched on identifynumber, which holds the
            // business data code the cut log stores.
            DynamicObject[] datas = recurHelper.query("identifynumber,salaryfile,bizitem,bsled,datasources",
                new QFilter[] {new QFilter("identifynumber", "=", bizDataCode)});
            for (DynamicObject data : datas) {
                Date before = data.getDate("bsled");
                // If the logged beforebsled is null, the row's end date becomes null and the
                // modify record below shows a single space for it.
                Date recovered = cut.getDate("beforebsled");
                data.set("bsled", recovered);
                data.set("modifier", userId);
                data.set("modifytime", modifyTime);
                // Each row is written right away, one at a time. The log rows built next are saved
                // only after both loops.
                recurHelper.update(new DynamicObject[] {data});

                DynamicObject record = recordHelper.generateEmptyDynamicObject();
                record.set("salaryfile", data.getLong("salaryfile.id"));
                record.set("bizitem", data.getLong("bizitem.id"));
                record.set("bizdatacode", bizDataCode);
                record.set("opbizdatacode", cut.getString("opbizdatacode"));
                // The new cut-log row stores the end date before this restore as beforebsled and
                // the restored date as afterbsled, mirroring the cut it undoes.
                record.set("beforebsled", before);
                record.set("afterbsled", recovered);
                record.set("optype", opType);
                record.set("modifier", userId);
                record.set("modifytime", modifyTime);
                newRecords.add(record);

                BizDataModifyRecEntity modifyRec = new BizDataModifyRecEntity();
                modifyRec.setSalaryFileId(data.getLong("salaryfile.id"));
                modifyRec.setBizItemId(data.getLong("bizitem.id"));
                modifyRec.setBizDataNum(bizDataCode);
                modifyRec.setOpBizDataNum(cut.getString("opbizdatacode"));
                modifyRec.setUpdateField(BizDataUpdateFieldEnum.BSLED.getCode());
                // A null date is recorded as a single space rather than left empty. Other dates
                // are formatted as year-month-day.
                modifyRec.setBeforeUpdate(before == null ? " " : SWCDateTimeUtils.format(before, "yyyy-MM-dd"));
                modifyRec.setAfterUpdate(recovered == null ? " " : SWCDateTimeUtils.format(recovered, "yyyy-MM-dd"));
                modifyRec.setDescription(description);
                modifyRec.setDataSources(data.getString("datasources"));
                modifyRec.setOperate(opType);
                modifyRec.setDataId(data.getLong("id"));
                modifyRec.setModelType("1");
                modifyRecs.add(modifyRec);
            }
        }
        // The cut log is saved only when at least one row was restored. The modify-record helper
        // returns on an empty list by itself, so it is called unguarded.
        if (!newRecords.isEmpty()) {
            recordHelper.save(newRecords.toArray(new DynamicObject[0]));
        }
        BizDataModifyRecHelper.saveBizDataModifyRec(modifyRecs);
    }
}
