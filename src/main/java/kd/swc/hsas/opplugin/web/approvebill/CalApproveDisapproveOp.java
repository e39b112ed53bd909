/*
 * Rejects approval bills for every entity in the operation, without checking the operation key. It
 * reloads the bills, marks them with status F and gathers the calculation persons on their
 * entries. The pay-detail helper then decides which pay details and persons change. Pay details
 * are written first, then each person's calculation status returns to audit, and finally the bills
 * are saved.
 */
package kd.swc.hsas.opplugin.web.approvebill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.approve.ApproveBillService;
import kd.swc.hsas.business.cal.helper.CalDetailHelper;
import kd.swc.hsas.opplugin.validator.approvebill.CalApproveBillPermValidator;
import kd.swc.hsas.opplugin.validator.approvebill.CalApproveDisapproveValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * 审批不通过操作插件
 */
public class CalApproveDisapproveOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CalApproveDisapproveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("calentryentity");
        fieldKeys.add("calentryentity.calpersonid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new CalApproveDisapproveValidator());
        args.addValidator(new CalApproveBillPermValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        List<Long> pkIdList = new ArrayList<>(10);
        for (DynamicObject entry : entities) {
            pkIdList.add(entry.getLong("id"));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebill");
        // The bills are reloaded by id instead of taken from the event. These reloaded objects are
        // the ones whose entries are read and whose status is saved at the end.
        DynamicObject[] approveBillList = ApproveBillService.getApproveBillList(pkIdList, helper);
        List<Long> calPersonIds = new ArrayList<>(approveBillList.length);
        for (DynamicObject approveBillDy : approveBillList) {
            logger.info("disapprove op approvebillno is {}", approveBillDy.getString("billno"));
            DynamicObjectCollection approveBillEntry = approveBillDy.getDynamicObjectCollection("calentryentity");
            approveBillEntry.forEach(approveBillEnt -> calPersonIds.add(approveBillEnt.getLong("calpersonid")));
            // The status changes only in memory until the bill update at the end of the method.
            approveBillDy.set("billstatus", "F");
        }
        List<Long> updateStatusCalPersons = new ArrayList<>(10);
        List<Long> updateCalStatusCalPersons = new ArrayList<>(10);
        // The helper fills both empty lists as outputs. updateStatusCalPersons names the persons
        // whose pay status resets; updateCalStatusCalPersons is only logged here.
        List<DynamicObject> updatePayDetails = CalDetailHelper.unApproveHandlePayDetail(calPersonIds, updateStatusCalPersons, updateCalStatusCalPersons);
        logger.info("disapprove op calPersonIds is {}, updatePayDetails size is {}, updateCalStatusCalPersons is {}, updateStatusCalPersons is {}", JSON.toJSONString(calPersonIds), updatePayDetails.size(),
                JSON.toJSONString(updateCalStatusCalPersons), JSON.toJSONString(updateStatusCalPersons));
        SWCDataServiceHelper payDetailDataServiceHelper = new SWCDataServiceHelper("hsas_paydetail");
        // Pay details are written before persons and bills.
        payDetailDataServiceHelper.update(updatePayDetails.toArray(new DynamicObject[0]));
        DynamicObject[] calPersonArr = ApproveBillService.getCalPersonList(calPersonIds);
        for (DynamicObject calPerson : calPersonArr) {
            // Every person gets calstatus AUDIT, and only those the helper listed also get
            // paystatus UNCREATE.
            if (updateStatusCalPersons.contains(calPerson.getLong("id"))) {
                calPerson.set("paystatus", PayStateEnum.UNCREATE.getCode());
            }
            calPerson.set("calstatus", CalStateEnum.AUDIT.getCode());
        }
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_person");
        calPersonHelper.update(calPersonArr);
        // The bills are saved last, carrying status F.
        helper.update(approveBillList);
    }
}
