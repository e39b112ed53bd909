/*
 * Moves the effective date (bsed) of a batch of non-recurring business data records to one new
 * date and records each change. The donothing_updatebsed operation reads the target date and an
 * optional description from operation variables. It then stamps every record with the new bsed, an
 * incremented updatetimes and the current user and time. The records are updated through
 * SWCDataServiceHelper, and one modify record per entity is then saved via BizDataModifyRecHelper.
 * Other operation keys leave the records untouched.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsas.business.bizdata.service.BizDataModifyRecHelper;
import kd.swc.hsas.opplugin.validator.bizdatatpl.NonRecurBizDataValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 表：HSAS_NONRECURBIZDATA
 * 描述：更新生效日期
 * 
 */
public class NonRecurBizDataUpdateBsedOp extends SWCDataBaseOp{

	public static final Log log = LogFactory.getLog(NonRecurBizDataUpdateBsedOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// updatetimes, identifynumber, salaryfile, bizitem, datasources and id are read to build
		// the modify records; modifier and modifytime are written.
		e.getFieldKeys().add("updatetimes");
		e.getFieldKeys().add("identifynumber");
		e.getFieldKeys().add("bsed");
		e.getFieldKeys().add("bsled");
		e.getFieldKeys().add("modifier");
		e.getFieldKeys().add("modifytime");
		e.getFieldKeys().add("bizitem");
		e.getFieldKeys().add("datasources");
		e.getFieldKeys().add("id");
		e.getFieldKeys().add("salaryfile");
		e.getFieldKeys().add("usagecount");
		e.getFieldKeys().add("auditstatus");
	}

	@Override
    public void onAddValidators(AddValidatorsEventArgs e) {
		// Only NonRecurBizDataValidator is registered here, not the BizDataValidator that the save
		// operation also uses.
		e.addValidator(new NonRecurBizDataValidator());
    }

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		long currentTime = System.currentTimeMillis();
		String operationKey = e.getOperationKey();
		DynamicObject[] dataEntities = e.getDataEntities();
		// The timing logs around the switch measure the whole transaction step for this batch.
		log.info("NonRecurBizDataUpdateBsedOp batch size is:{}",dataEntities.length);
		switch (operationKey) {
			case "donothing_updatebsed": {
				//传入的单据数组
				long startTime = System.currentTimeMillis();
				updateBsedAndUpdateTimes(dataEntities);
				log.info("NonRecurBizDataUpdateBsedOp beginOperationTransaction total use time:{}",System.currentTimeMillis() - startTime);
				break;
			}
			default:
				break;
		}
		log.info("NonRecurBizDataUpdateBsedOp total use time:{}",System.currentTimeMillis() - currentTime);
	}

	/**
	 * 更新生效日期和调整次数
	 * @param dataEntities - 传入的单据数组
	 * */
	private void updateBsedAndUpdateTimes(DynamicObject[] dataEntities){
		// description may be null and is passed to every modify record as is.
		String description = this.getOption().getVariableValue("description",null);
		String updatebsed = this.getOption().getVariableValue("updatebsed",null);
		// Without an updatebsed variable the method returns early, so nothing is changed or
		// recorded.
		if ( updatebsed == null ){
			return;
		}
		Date updateDate = null;
		try {
			updateDate = SWCDateTimeUtils.parseDate(updatebsed);
		} catch (ParseException e) {
			log.info(e.toString());
			// An unparsable date aborts the whole operation with a business exception carrying the
			// parse message.
			throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
		}
		long userId = RequestContext.get().getCurrUserId();
		// One timestamp and one user id are shared by all records in the batch.
		Date date = new Date();

		List<BizDataModifyRecEntity> dataModifyRecs = new ArrayList<>(10);
		BizDataModifyRecEntity dataModifyRec = null;
		for (DynamicObject data : dataEntities) {
			// 数据变动辅助参数
			dataModifyRec = new BizDataModifyRecEntity();
			dataModifyRec.setSalaryFileId(data.getLong("salaryfile.id"));
			dataModifyRec.setBizDataNum(data.getString("identifynumber"));
			dataModifyRec.setBizItemId(data.getLong("bizitem.id"));
			dataModifyRec.setUpdateField(BizDataUpdateFieldEnum.BSED.getCode());
			// The old bsed is captured before the assignment below overwrites it; beforeUpdate is
			// day-formatted, while afterUpdate keeps the raw variable string.
			String beforeUpdateBsed = SWCDateTimeUtils.format(data.getDate("bsed"), "yyyy-MM-dd");
			dataModifyRec.setBeforeUpdate(beforeUpdateBsed);
			dataModifyRec.setAfterUpdate(updatebsed);
			dataModifyRec.setDescription(description);
			dataModifyRec.setDataSources(data.getString("datasources"));
			dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_UPDATEBSED.getCode());
			dataModifyRec.setDataId(data.getLong("id"));
			dataModifyRec.setModelType("1");
			dataModifyRecs.add(dataModifyRec);

			data.set("bsed", updateDate); // 生效日期
	        // updatetimes counts adjustments; for example, 2 becomes 3 on each call.
	        data.set("updatetimes", data.getInt("updatetimes") + 1); // 调整次数
	        data.set("modifier", userId);
	        data.set("modifytime", date);
		}

		long currentTime = System.currentTimeMillis();
		// 更新业务数据
		SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
		// The business data is updated first and the modify records are saved afterwards, both
		// within beginOperationTransaction.
		bizDataHelper.update(dataEntities);
		long updateEndTime = System.currentTimeMillis();
		log.info("NonRecurBizDataUpdateBsedOp updata HSAS_NONRECURBIZDATA total use time:{}",updateEndTime-currentTime);
		// 保存数据变动记录
		BizDataModifyRecHelper.saveBizDataModifyRec(dataModifyRecs);
		log.info("NonRecurBizDataUpdateBsedOp save record total use time:{}",System.currentTimeMillis()-updateEndTime);

	}

}
