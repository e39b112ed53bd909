/*
 * Changes the business start date (bsed) of the selected records for the donothing_updatebsed
 * operation, inside the operation transaction. The new date, reason and item group come from
 * operation option variables. For each entity, a hsas_bizdatamodifyrecord row stores the old and
 * new dates before the entity's bsed is overwritten and its update counter raised. The entities
 * are then updated and the log rows saved. Finally, hsas_nonrecurbizdata rows linked to the record
 * ids receive the same date in batches of 500.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.opplugin.validator.bizdatatpl.BizDataRecordValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class BizDataRecordUpdateBsedOp extends SWCDataBaseOp {
    public static final Log log = LogFactory.getLog(BizDataRecordUpdateBsedOp.class);
    /**
     * Largest number of distinct record ids put into one "in" filter when updating
     * hsas_nonrecurbizdata.
     */
    private static final int batchQuerySize = 500;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        // Lists the fields the update path reads or sets, so they are present on the entities
        // given to the transaction.
        event.getFieldKeys().add("updatetimes");
        event.getFieldKeys().add("identifynumber");
        event.getFieldKeys().add("bsed");
        event.getFieldKeys().add("bsled");
        event.getFieldKeys().add("modifier");
        event.getFieldKeys().add("modifytime");
        event.getFieldKeys().add("bizitem");
        event.getFieldKeys().add("datasources");
        event.getFieldKeys().add("id");
        event.getFieldKeys().add("salaryfile");
        event.getFieldKeys().add("auditstatus");
        event.getFieldKeys().add("usagecount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs event) {
        event.addValidator(new BizDataRecordValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // currentTime times the whole method, while startTime times only the update branch. Any
        // other operation key does nothing but log.
        long currentTime = System.currentTimeMillis();
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        log.info("BizDataRecordUpdateBsedOp batch size is: {}", dataEntities.length);
        switch (operationKey) {
            case "donothing_updatebsed":
                long startTime = System.currentTimeMillis();
                updateBsedAndUpdateTimes(dataEntities);
                log.info("BizDataRecordUpdateBsedOp beginOperationTransaction total use time: {}",System.currentTimeMillis()-startTime);
                break;
            default:
                break;
        }
        log.info("BizDataRecordUpdateBsedOp total use time: {}",System.currentTimeMillis() - currentTime);
    }



    /**
     * The updatebsed option is parsed once, so every entity gets the same new date and the same
     * afterupdate text in yyyy-MM-dd form.
     */
    private void updateBsedAndUpdateTimes(DynamicObject[] dataEntities) {
        // 获取操作栏填写的变更原因
        String description = this.getOption().getVariableValue("description");
        // 获取操作栏填写的更新生效开始日期
        String updatebsed = this.getOption().getVariableValue("updatebsed");
        Date updateDate = null;
        String afterUpdate = null;
        // A ParseException is logged and aborts the operation, so no null start date is written.
        try {
            // 将 updatebsed 字符串转换为 Date 对象
            updateDate = SWCDateTimeUtils.parseDate(updatebsed);
            // 将 updateDate 转换为指定格式的字符串
            afterUpdate = SWCDateTimeUtils.format(updateDate, "yyyy-MM-dd");
        } catch (ParseException e) {
            log.info(e.toString());
            throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
        }
        // 获取操作栏选择的指标组
        String bizItemGroup = this.getOption().getVariableValue("bizitemgroup");
        long userId = RequestContext.get().getCurrUserId();
        // One timestamp serves as modifytime and createtime for the entities, the log rows and the
        // nonrecurring rows.
        Date date=new Date();
        //更新导入记录表更新次数
        List<DynamicObject> modifyRecordList = new ArrayList<>(dataEntities.length);
        List<Long> recordIdList = new ArrayList<>(dataEntities.length);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hsas_bizdatamodifyrecord");
        for (DynamicObject data : dataEntities) {
            // The old date is formatted before bsed is overwritten below. If the set came first,
            // the log would show the new date as both before and after.
            String beforeUpdateBsed = SWCDateTimeUtils.format(data.getDate("bsed"), "yyyy-MM-dd");
                //新增指标变更日志数据
                DynamicObject modifyRecord = ((DynamicObjectType)dataEntityType).createInstance();
                modifyRecord.set("salaryfile", data.get("salaryfile"));
                modifyRecord.set("bizdatanum", data.get("identifynumber"));
                modifyRecord.set("updatefield", BizDataUpdateFieldEnum.BSED.getCode());
                modifyRecord.set("beforeupdate", beforeUpdateBsed);
                modifyRecord.set("afterupdate", afterUpdate);
                modifyRecord.set("description", description);
                modifyRecord.set("datasources", data.get("datasources"));
                modifyRecord.set("modifier", userId);
                modifyRecord.set("modifytime", date);
                modifyRecord.set("operate", BizDataOperateEnum.OPERATE_UPDATEBSED.getCode());
                modifyRecord.set("dataid", data.getLong("id"));
                modifyRecord.set("modeltype", 2);
                modifyRecord.set("creator",userId);
                modifyRecord.set("createtime",date);
                modifyRecord.set("bizitemgroup", Long.parseLong(bizItemGroup));
                modifyRecordList.add(modifyRecord);
                data.set("bsed", updateDate);
                // updatetimes counts start-date changes, so a record at 2 becomes 3 after this
                // operation.
                data.set("updatetimes", data.getInt("updatetimes") + 1);
                data.set("modifier", userId);
                data.set("modifytime", date);
            recordIdList.add(data.getLong("id"));
        }

        // The same helper first updates the entities under hsas_nonrecurbizdata and is then
        // switched with setEntityName to save the log rows, so these calls must stay in this
        // order.
        SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        bizDataHelper.update(dataEntities);

        bizDataHelper.setEntityName("hsas_bizdatamodifyrecord");
        bizDataHelper.save(modifyRecordList.toArray(new DynamicObject[modifyRecordList.size()]));

        // recordIdList holds one id per entity, so it is empty only when the operation received no
        // entities.
        if (recordIdList != null && recordIdList.size() > 0){
            log.info("BizDataRecordRejectOp updatebsed recordId size is:{}",recordIdList.size());
            updateBsedNonrecurData(recordIdList,updateDate,userId,date);
        }
    }

    /**
     * Groups the record ids into sets of at most batchQuerySize and updates each set through
     * updateNonBizData. For example, 501 ids give one batch of 500 and a final batch of 1.
     * Duplicate ids collapse in the set and do not count toward the size.
     */
    private void updateBsedNonrecurData(List<Long> recordIdList, Date updateDate, long userId,Date currentDate){
        SWCDataServiceHelper dataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        Set<Long> bizDataRecordIdSet = new HashSet<>(batchQuerySize);
        long startTime;
        for (Long bizDataRecordId : recordIdList){
            bizDataRecordIdSet.add(bizDataRecordId);
            if(bizDataRecordIdSet.size() == batchQuerySize){
                startTime = System.currentTimeMillis();
                updateNonBizData(bizDataRecordIdSet, dataHelper, updateDate, userId,currentDate);
                log.info("BizDataRecordRejectOp updateBsedNonrecurData cycle use time:{}",System.currentTimeMillis() - startTime);
                bizDataRecordIdSet.clear();
            }
        }
        // This timing and the logged size cover only the remainder batch, which is 0 when the
        // count is an exact multiple of 500.
        startTime = System.currentTimeMillis();
        if (bizDataRecordIdSet != null && bizDataRecordIdSet.size()>0) {
            updateNonBizData(bizDataRecordIdSet, dataHelper, updateDate, userId,currentDate);
        }
        log.info("BizDataRecordRejectOp updateBsedNonrecurData use time:{}, size:{}",System.currentTimeMillis()-startTime,bizDataRecordIdSet.size());
    }

    /**
     * Sets the new start date, modifier and time on each hsas_nonrecurbizdata row whose
     * bizdatarecord is in the set. salaryfile is queried but not changed, and a batch with no
     * linked rows writes nothing.
     */
    private void updateNonBizData(Set<Long> bizDataRecordIdSet, SWCDataServiceHelper dataHelper, Date updateDate, long userId,Date currentDate){
        QFilter filter = new QFilter("bizdatarecord", "in", bizDataRecordIdSet);
        DynamicObject[] nonRecurDatas = dataHelper.query("salaryfile, bsed, modifier, modifytime", new QFilter[]{filter});
        if (nonRecurDatas == null || nonRecurDatas.length == 0) {
            return;
        }
        for (DynamicObject nonRecurObj : nonRecurDatas) {
            nonRecurObj.set("bsed", updateDate);
            nonRecurObj.set("modifier", userId);
            nonRecurObj.set("modifytime", currentDate);
        }
        dataHelper.update(nonRecurDatas);
    }
}
