/*
 * Submits payroll approval bills and prunes their calculation-person entries by pay-hold status
 * before the bills go forward. On the "submit" operation, the transaction hook first gathers
 * calculation task ids from bills in status A or G. It then loads every referenced calculation
 * person and removes entries whose hold status the bill's template does not allow. Person and
 * salary-file totals are recounted, and any bill left with no entries is dropped from the
 * operation's data entities with an error. Persons removed from the surviving bills get their
 * calculation status rewritten by saveCalPersonStatus, which needs the task ids gathered first.
 */
package kd.swc.hsas.opplugin.web.approvebill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.approve.ApproveBillService;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.opplugin.validator.approvebill.CalApproveBillPermValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description: 提交
 */
public class CalApproveBillSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The transaction hook reads each of these fields, including the person id on every entry,
        // so they are requested here.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("caltasks");
        fieldKeys.add("approvebilltplv");
        fieldKeys.add("totalpersonnum");
        fieldKeys.add("totalsalaryfilenum");
        fieldKeys.add("calentryentity.calpersonid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new CalApproveBillPermValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();

        // Other operation keys routed to this plug-in do no work here.
        if ("submit".equals(operationKey)) {
            // 提交时才可能更新核算任务中的核算状态
            DynamicObject[] dataEntities = e.getDataEntities();
            List<Long> approveBillIdList = new ArrayList<>(10);
            List<Long> calTaskIdSet = new ArrayList<>(16);
            // 根据是否是单张来判断是单张提交还是多张提交
            if (dataEntities.length == 1) {
                submitOneApproveBill(dataEntities,approveBillIdList,calTaskIdSet);
            } else {
                submitApproveBills(dataEntities,approveBillIdList,calTaskIdSet);
            }

            // 获取核算人员ID
            List<Long> calPersonIdList = new ArrayList<>();
            // Person ids are gathered from every bill regardless of status, so one query fetches
            // all the calculation persons the pruning loop needs.
            for (DynamicObject approveBill : dataEntities) {
                DynamicObjectCollection dynamicObjectCollection = approveBill.getDynamicObjectCollection("calentryentity");
                for (DynamicObject calEntryEntityDy : dynamicObjectCollection) {
                    calPersonIdList.add(calEntryEntityDy.getLong("calpersonid"));
                }
            }

            SWCDataServiceHelper calHelper = new SWCDataServiceHelper("hsas_calperson");
            DynamicObject[] allCalPersons = calHelper.query("id,empnumber,name,caltask,calstatus,calresultid,onholdstatus,personhrv.id,salaryfile.id"
                    ,new QFilter[]{new QFilter("id","in",calPersonIdList)});
            // The map is keyed by calculation person id, so each entry finds its person without
            // another query. The task list size is only an initial capacity hint.
            Map<Long ,DynamicObject> calPersonMap = new HashMap<>(calTaskIdSet.size());
            for (DynamicObject calPerson : allCalPersons) {
                calPersonMap.put(calPerson.getLong("id") ,calPerson);
            }
                    // 需要更新的核算人员
            Map<Long ,DynamicObject> updateAuditCalPersons = new HashMap<>(16);

            // 校验的审批单是否成功的
            List<DynamicObject> successApproveList = new ArrayList<>(dataEntities.length);
            // 循环审批单，根据停发状态过滤
            for (DynamicObject approveBill : dataEntities) {
                // 需要更新的核算人员
                Map<Long ,DynamicObject> updateAuditCalPerson = new HashMap<>(16);
                // 人员集合
                Set<Long> personIdSet = new HashSet<>(16);
                // 薪资档案集合
                Set<Long> salaryFileIdSet = new HashSet<>(16);
                // The template decides whether on-hold entries may stay: isOnHold true tolerates
                // the on-hold status, and false rejects it.
                DynamicObject approveBillTpl = approveBill.getDynamicObject("approvebilltplv");
                // 停发为是true;
                boolean isOnHold = ApproveBillService.getApproveBillTplIsOnHold(approveBillTpl);

                // 核算人员分录
                DynamicObjectCollection dynamicObjectCollection = approveBill.getDynamicObjectCollection("calentryentity");
                // An explicit iterator lets entries be removed from the bill's own collection
                // during the walk; removing inside a for-each loop would fail.
                Iterator<DynamicObject> iterator = dynamicObjectCollection.iterator();
                while (iterator.hasNext()) {
                    DynamicObject calEntryEntityDy = iterator.next();
                    Long calPersonId = calEntryEntityDy.getLong("calpersonid");
                    DynamicObject calPerson = calPersonMap.get(calPersonId);
                    // Stop-pay status is always rejected. On-hold status is rejected only when the
                    // template is not marked for holding. For example, an on-hold person on a bill
                    // whose template gives isOnHold false is removed, but stays when isOnHold is
                    // true.
                    boolean isOnHoldError = SWCStringUtils.equals( String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()), calPerson.getString("onholdstatus"))
                            || (!isOnHold
                            && SWCStringUtils.equals( String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()), calPerson.getString("onholdstatus")));
                    //若停发状态不满足要求，将从审批单中剔除
                    if (isOnHoldError) {
                        // Removing the entry shrinks the bill's entry collection, which the empty
                        // check below tests. The removed person is kept for the status update and
                        // the notice.
                        iterator.remove();
                        updateAuditCalPerson.put(calPersonId ,calPerson);
                        continue;
                    }
                    long personId = calPerson.getLong("personhrv.id");
                    long salaryFileId = calPerson.getLong("salaryfile.id");
                    // The sets count distinct ids, so repeated persons or salary files count once.
                    // For example, entries for persons 5, 5 and 7 give totalpersonnum 2.
                    personIdSet.add(personId);
                    salaryFileIdSet.add(salaryFileId);
                }
                approveBill.set("totalpersonnum",personIdSet.size());
                approveBill.set("totalsalaryfilenum",salaryFileIdSet.size());
                // Every entry was removed, so the bill is reported and not added to
                // successApproveList. Its removed persons are not passed to saveCalPersonStatus.
                if (dynamicObjectCollection.size() == 0 ){
                    ValidationErrorInfo validationErrorInfo = new ValidationErrorInfo();
                    // When the template allows holding, stop-pay is the only status that removes
                    // entries, so the message names only that status.
                    if (isOnHold) {
                        validationErrorInfo.setMessage(String.format(Locale.ROOT, ResManager.loadKDString("%s：单据中所有数据的停缓发状态为“止”，无法提交审批单。","CalApproveBillSubmitOp_3", "swc-hsas-opplugin", new Object[0]),
                                approveBill.getString("billno")));
                    }else {
                        validationErrorInfo.setMessage(String.format(Locale.ROOT, ResManager.loadKDString("%s：单据中所有数据的停缓发状态为“停”或“止”，无法提交审批单。","CalApproveBillSubmitOp_1", "swc-hsas-opplugin", new Object[0]),
                                approveBill.getString("billno")));
                    }
                    validationErrorInfo.setPkValue(approveBill.getPkValue());
                    validationErrorInfo.setErrorLevel(ErrorLevel.Error.toString());
                    operationResult.addErrorInfo(validationErrorInfo);
                    operationResult.setShowMessage(true);
                    // One emptied bill marks the whole operation result unsuccessful, while the
                    // other bills continue.
                    operationResult.setSuccess(false);
                }else {
                    // Only bills that keep at least one entry contribute their removed persons to
                    // the status update.
                    updateAuditCalPersons.putAll(updateAuditCalPerson);
                    successApproveList.add(approveBill);
                    for (Map.Entry<Long ,DynamicObject> removedCalPersonEntry : updateAuditCalPerson.entrySet()) {
                        DynamicObject calPerson = removedCalPersonEntry.getValue();
                        StringBuilder sb = new StringBuilder();
                        String personNumber = calPerson.getString("empnumber");
                        String personName = calPerson.getString("name");
                        sb.setLength(0);
                        sb.append(approveBill.getString("billno")).append('：').append(personName).append('(').append(personNumber).append(')');
                        if (isOnHold){
                            sb.append(ResManager.loadKDString("核算记录因停缓发状态为“止”，系统已为您自动剔除。", "CalApproveBillSubmitOp_2", "swc-hsas-opplugin", new Object[0]));
                        }else {
                            sb.append(ResManager.loadKDString("核算记录因停缓发状态为“停”或“止”，系统已为您自动剔除。", "CalApproveBillSubmitOp_0", "swc-hsas-opplugin", new Object[0]));
                        }
                        // Each removed person gets a separate error-level notice on the bill, but
                        // success is not cleared here, so the bill still proceeds.
                        ValidationErrorInfo validationErrorInfo = new ValidationErrorInfo();
                        validationErrorInfo.setMessage(sb.toString());
                        validationErrorInfo.setPkValue(approveBill.getPkValue());
                        validationErrorInfo.setErrorLevel(ErrorLevel.Error.toString());
                        operationResult.addErrorInfo(validationErrorInfo);
                        operationResult.setShowMessage(true);
                    }
                }
            }
            DynamicObject[] successApproves = new DynamicObject[successApproveList.size()];
            // Replacing the data entities limits the rest of the operation to bills that kept
            // entries.
            e.setDataEntities(successApproveList.toArray(successApproves));
            // Runs after filtering, so only persons in updateAuditCalPersons are touched.
            saveCalPersonStatus(calTaskIdSet , updateAuditCalPersons);
        }
    }

    /**
     * getNotPassCalPersonIds takes the task ids and also fills unAuditCalPersonMap as a second
     * output. A removed person found in the returned map but not in unAuditCalPersonMap becomes
     * approved-not-passed; every other removed person returns to audit. For example, if persons 1
     * and 2 are removed, the returned map holds both and the unaudit map holds 2, then person 1
     * gets APPROVALED_NOT_PASS and person 2 gets AUDIT.
     */
    protected void saveCalPersonStatus(List<Long> calTaskIdSet, Map<Long, DynamicObject> updateAuditCalPersons) {

        // 审批单里被删除的核算单
        Map<Long, Integer> unAuditCalPersonMap = new HashMap<>(16);
        HSASCalApproveBillHelper approveBillHelper = new HSASCalApproveBillHelper();
        // 未审批通过的核算记录
        Map<Long , Integer> calPersonMap = approveBillHelper.getNotPassCalPersonIds(calTaskIdSet,unAuditCalPersonMap);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter rule = new QFilter("id", "in",updateAuditCalPersons.keySet());
        DynamicObject[] queryResults = helper.query("calstatus",new QFilter[]{rule});
        for (DynamicObject cal : queryResults) {
            long id = cal.getLong("id");
            if (calPersonMap.containsKey(id)){
                if (!unAuditCalPersonMap.containsKey(id)){
                    cal.set("calstatus",CalStateEnum.APPROVALED_NOT_PASS.getCode());
                }else {
                    cal.set("calstatus", CalStateEnum.AUDIT.getCode());
                }
            }else {
                cal.set("calstatus", CalStateEnum.AUDIT.getCode());
            }
        }
        // All queried persons are saved in one call, after every status has been set.
        helper.save(queryResults);
    }

    /**
     * Re-reads the bill status from the database rather than using the loaded entity. The bill id
     * and its task ids are recorded only when that status is A or G.
     */
    protected void submitOneApproveBill(DynamicObject[] dataEntities, List<Long> approveBillIdList, List<Long> calTaskIdSet) {
        DynamicObject dataEntity = dataEntities[0];
        long id = dataEntity.getLong("id");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebill");
        QFilter filter = new QFilter("id", "=", id);
        // 根据id查询审批单状态
        DynamicObject dynamicObject = helper.queryOne("id,billstatus",new QFilter[]{filter});
        String billStatus = dynamicObject.getString("billstatus");
        if ("A".equals(billStatus) || "G".equals(billStatus)) {
            approveBillIdList.add(dataEntity.getLong("id"));
            calTaskIdSet.addAll(HSASCalApproveBillHelper.getCalTask(dataEntity));
        }
    }

    /**
     * Uses the status already loaded on each entity; bills in any other status add no ids.
     */
    protected void submitApproveBills(DynamicObject[] dataEntities, List<Long> approveBillIdList, List<Long> calTaskIdSet) {
        for (DynamicObject dataEntity : dataEntities) {
            String billStatus = dataEntity.getString("billstatus");
            if ("A".equals(billStatus) || "G".equals(billStatus)) {
                approveBillIdList.add(dataEntity.getLong("id"));
                calTaskIdSet.addAll(HSASCalApproveBillHelper.getCalTask(dataEntity));
            }
        }
    }
}
