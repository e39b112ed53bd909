/*
 * Runs on auditing salary business data and records the audit in the modify history. Inside the
 * transaction it writes one history row per record, with the end date field as the changed field,
 * a blank before value and the record's end date as the after value. It does not change the
 * records themselves.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsas.business.bizdata.service.BizDataModifyRecHelper;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 业务数据审核操作
 */
public class BizDataAuditOp extends SWCDataBaseOp {

    /**
     * Loads the date, status, source and reference fields that saveBizDataModifyRecord reads from
     * each record.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        event.getFieldKeys().add("bsed");
        event.getFieldKeys().add("bsled");
        event.getFieldKeys().add("auditstatus");
        event.getFieldKeys().add("datasources");
        event.getFieldKeys().add("usagecount");
        event.getFieldKeys().add("identifynumber");
        event.getFieldKeys().add("opreason");
        event.getFieldKeys().add("modifier");
        event.getFieldKeys().add("modifytime");
        event.getFieldKeys().add("salaryfile.id");
        event.getFieldKeys().add("bizitem.id");
        event.getFieldKeys().add("datasources");
    }
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs event) {
        // The only work of this operation; the records' own fields are left unchanged.
        saveBizDataModifyRecord(event.getDataEntities());
    }
    
    /**
     * 保存业务数据更新历史表
     * @param dataEntities 当前操作数据
     */
    private void saveBizDataModifyRecord(DynamicObject[] dataEntities) {
        // Rows are collected first and saved in one call after the loop; with no records an empty
        // list is passed.
        List<BizDataModifyRecEntity> dataModifyRecs = new ArrayList<>(10);
        BizDataModifyRecEntity dataModifyRec = null;
        for (DynamicObject data : dataEntities) {
            dataModifyRec = new BizDataModifyRecEntity();
            dataModifyRec.setSalaryFileId(data.getLong("salaryfile.id"));
            dataModifyRec.setBizDataNum(data.getString("identifynumber"));
            dataModifyRec.setBizItemId(data.getLong("bizitem.id"));
            dataModifyRec.setUpdateField(BizDataUpdateFieldEnum.BSLED.getCode());
            // The before value is always a single space, because no earlier end date is read.
            dataModifyRec.setBeforeUpdate(" ");
            Date bsled = data.getDate("bsled");
            // The end date is written in the yyyy-MM-dd pattern. When bsled is null, a single
            // space is stored instead.
            String afterUpdateBsled = bsled != null ? SWCDateTimeUtils.format(bsled, "yyyy-MM-dd") :" ";
            dataModifyRec.setAfterUpdate(afterUpdateBsled);
            dataModifyRec.setDataSources(data.getString("datasources"));
            // The operate code is the manual-add one, and modelType "1" is the same value that
            // BizDataAbandonOp uses for its history rows.
            dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_MANUAL_ADD.getCode());
            dataModifyRec.setDataId(data.getLong("id"));
            dataModifyRec.setModelType("1");
            dataModifyRecs.add(dataModifyRec);
        }
        BizDataModifyRecHelper.saveBizDataModifyRec(dataModifyRecs);
    }
}
