/*
 * Handles the submit operation for hold bills. It first registers the submit validator. Inside the
 * operation transaction it re-reads the selected bills and sets each one to on-hold or to-pay.
 * Bills with no calculation table get new hold-file rows, and OnHoldBillHelper then updates
 * calculation-table, pay-detail and allotment-detail data along a salary-file path and a
 * calculation-table path. After the transaction a message task is dispatched, and any exception it
 * throws is only logged.
 */
package kd.swc.hsas.opplugin.web.onhold;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldMsgHelper;
import kd.swc.hsas.opplugin.validator.onhold.OnHoldBillSubmitValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 提交按钮操作事件插件
 * 
 *
 */
public class OnHoldBillSubmitOp extends SWCDataBaseOp{

    private static final Log logger = LogFactory.getLog(OnHoldBillSubmitOp.class);

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
       	// Calling super keeps the base class's validators, and the submit validator is added after
       	// them.
       	super.onAddValidators(e);
        e.addValidator(new OnHoldBillSubmitValidator());

    }

    /**
     * Works on bills re-queried by id rather than on the operation's own entities, so fields this
     * plugin does not prepare, such as releasedate, remark and cause, can be read.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 查询数据表:hsas_onholdbill保留单据, 更新保留单据保存、提交时状态
        DynamicObject[] dataEntities = e.getDataEntities();
        // 查询保留单据管理的实体
        DynamicObject[] dynamicObjects = findOnHoldBill(dataEntities);
        updateSubmit(dynamicObjects);
    }


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys load fields on the operation's entities; the person and caltask fields serve
        // the message dispatch in afterExecuteOperationTransaction.
        e.getFieldKeys().add("salaryfile.number");
        e.getFieldKeys().add("salaryfile.id");
        e.getFieldKeys().add("caltableid");
        e.getFieldKeys().add("startdate");
        e.getFieldKeys().add("enddate");
        e.getFieldKeys().add("org.id");
        e.getFieldKeys().add("msgstatus");
        //发送消息使用的
        e.getFieldKeys().add("person.person.name");
        e.getFieldKeys().add("person.empnumber");
        e.getFieldKeys().add("caltask.id");
        e.getFieldKeys().add("person.person.number");
        e.getFieldKeys().add("status");
    }

    /**
     * 查询出所有选择的保留单据
     * @param dataEntities
     * @return
     */
    private DynamicObject[] findOnHoldBill(DynamicObject[] dataEntities) {
        // A set drops repeated ids, so a bill selected twice is queried and updated once.
        Set<Long> onHoldIdSet = new HashSet<>(dataEntities.length);
        for (DynamicObject object : dataEntities) {
            onHoldIdSet.add(object.getLong("id"));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        // Must keep releasedate, remark, cause.id, isallowcal, caltableid and salaryfile, because
        // updateOnHoldBill and insertOnHoldFile read them from these rows.
        String selectProperties = "id,status,salaryfile,onholdreason.id,cause.id,remark,caltableid,releasedate,modifytime,"
                + "modifier,startdate,enddate,person.name,person.empnumber,salaryfile.number,isallowcal";
        return helper.query(selectProperties, new QFilter[] {
                new QFilter("id", "in", onHoldIdSet)});
    }

    /**
     * Splits bills by calculation table, updates every bill, then runs the salary-file path before
     * the table path. Both maps are keyed by id, so when two bills share a table or salary file,
     * the start date of the later bill in the array is the one kept.
     */
    private void updateSubmit(DynamicObject[] dynamicObjects) {
        int selectedSize = dynamicObjects.length;
        Set<Long> calTableIdSet = new HashSet<>(selectedSize);
        Map<Long,Date> cacheOnHoldBillMap = new HashMap<>(selectedSize);

        Set<Long> salaryFileIdSet = new HashSet<>(selectedSize);
        Map<Long,Date> cacheSalaryFileMap = new HashMap<>(selectedSize);
        // 保留单据没有绑定核算表，需要写入保留人员表
        List<DynamicObject> salaryOnHoldList = new ArrayList<>(selectedSize);
		for(DynamicObject onHoldObj : dynamicObjects) {
            Long caltableId = onHoldObj.getLong("caltableid");
			// A table id of zero or less sends the bill down the salary-file path, where it also
			// gets a hold-file row.
			if (caltableId > 0) {
				calTableIdSet.add(caltableId);
                cacheOnHoldBillMap.put(caltableId, onHoldObj.getDate("startdate"));
            } else {
                salaryOnHoldList.add(onHoldObj);
                Long salaryFileId = onHoldObj.getLong("salaryfile.id");
                salaryFileIdSet.add(salaryFileId);
                cacheSalaryFileMap.put(salaryFileId, onHoldObj.getDate("startdate"));
            }
		}
		// Runs for every bill, whichever path it takes below.
		updateOnHoldBill(dynamicObjects);
		insertOnHoldFile(salaryOnHoldList);
        //更新花名册
        Map<Long, String> calPersonOnHoldMap = OnHoldBillHelper.updateCalTableBySalaryFile(salaryFileIdSet, cacheSalaryFileMap);
        // One timestamp and user id are shared by the updates of both paths.
        Date currDate = new Date();
        Long currUserId = RequestContext.get().getCurrUserId();
		if (calPersonOnHoldMap != null && calPersonOnHoldMap.size() > 0) {
			//更新实发工资
            OnHoldBillHelper.updatePayDetailByCalPerson(currDate, currUserId, calPersonOnHoldMap);
			//更新算薪数据
            OnHoldBillHelper.updateAllotDetailByCalPerson(currDate, currUserId, calPersonOnHoldMap);
		}

		// Returning here skips only the table path; the salary-file work above has already run.
		if (CollectionUtils.isEmpty(calTableIdSet)) {
            return;
        }
		// 更新花名册
        OnHoldBillHelper.updateCalTable(calTableIdSet, cacheOnHoldBillMap);

		//更新实发工资
        OnHoldBillHelper.updatePayDetail(currDate, currUserId, calTableIdSet);

		//更新算薪数据
        OnHoldBillHelper.updateAllotDetail(currDate, currUserId, calTableIdSet);

    }

    /**
     * 保留单据没有绑定核算表时，写入保留人员记录
     * @param onHoldList
     * @return: void
     */
    private void insertOnHoldFile(List<DynamicObject> onHoldList) {
        // Builds one new hsas_onholdfile row per bill and saves them all in one call; an empty
        // list saves an empty collection.
        SWCDataServiceHelper onHoldFileHelper = new SWCDataServiceHelper("hsas_onholdfile");
        DynamicObjectCollection onHoldCollection = new DynamicObjectCollection();
        Long currUserId = RequestContext.get().getCurrUserId();
		for (DynamicObject onHoldObj : onHoldList) {
            DynamicObject dynamicObject = onHoldFileHelper.generateEmptyDynamicObject();
            // Each row starts as on-hold and only switches to to-pay when a release date is set
            // and already reached.
            dynamicObject.set("status", OnHoldStatusEnum.STATUS_ONHOLD.getCode());
            dynamicObject.set("description", onHoldObj.getString("remark"));
            dynamicObject.set("startdate", onHoldObj.getDate("startdate"));
            dynamicObject.set("salaryfile", onHoldObj.getLong("salaryfile.id"));
            dynamicObject.set("cause", onHoldObj.getLong("cause.id"));
            Date releaseDate = onHoldObj.getDate("releasedate");
            dynamicObject.set("releasedate", releaseDate);
            if (releaseDate != null) {
                Date currentDate = new Date();
                Date formattedDate = null;
                try {
                    // The formatted day is only checked for null; the comparison below uses the
                    // current instant. A parse failure leaves the row on hold.
                    formattedDate = SWCDateTimeUtils.formatDateToDate(currentDate, "yyyy-MM-dd");
                } catch (ParseException e) {
					logger.error("formate date error:{}", e.getMessage());
                }
				// Example: a release date one hour before now gives releaseDate.getTime() <=
				// currentDate.getTime(), so the row becomes to-pay; a date one hour ahead keeps it
				// on hold.
				if (formattedDate != null && releaseDate.getTime() <= currentDate.getTime()) {
                    dynamicObject.set("status", OnHoldStatusEnum.STATUS_TOPAY.getCode());
                }
			}
            dynamicObject.set("creator", currUserId);
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("isallowcal", onHoldObj.get("isallowcal"));
            onHoldCollection.add(dynamicObject);
        }
        onHoldFileHelper.save(onHoldCollection);
    }

    /**
     * 更新保留单据
     * @param onHoldObjectArr
     * @return void
     */
    private void updateOnHoldBill(DynamicObject[] onHoldObjectArr) {

        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        Date currentDate = new Date();
        Long currUserId = RequestContext.get().getCurrUserId();

		// Every bill is reset to on-hold first, so a bill resubmitted after its release date
		// changed gets the status its current date implies.
		for (DynamicObject onHold : onHoldObjectArr) {
            Date releaseDate = onHold.getDate("releasedate");
            onHold.set("status", OnHoldStatusEnum.STATUS_ONHOLD.getCode());
			// Uses strictly-before, unlike the <= test in insertOnHoldFile, so a release date
			// exactly equal to now keeps the bill on hold here.
			if (!SWCObjectUtils.isEmpty(releaseDate) && releaseDate.before(currentDate)) {
                onHold.set("status", OnHoldStatusEnum.STATUS_TOPAY.getCode());
            }
            onHold.set("modifytime", new Date());
            onHold.set("modifier", currUserId);
        }

        // Writes back the same queried array whose status and modifier fields were set above.
        onHoldHelper.update(onHoldObjectArr);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        try {
            // The exception is caught and logged rather than rethrown, so a messaging failure does
            // not fail the submit.
            OnHoldMsgHelper.dispatchSendMsgTask("onholdbillsubmit", e.getDataEntities());
        } catch (Exception ex) {
            logger.error("发送消息出错：{}", ex.getMessage());
        }
    }
}
