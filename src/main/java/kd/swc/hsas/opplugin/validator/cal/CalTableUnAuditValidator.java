/*
 * Checks calculation-table records before unaudit and adds an error message to each record that
 * may not be reversed. validate collects the distinct calculation task ids. checkCalTablesAudit
 * then loads, once per batch, the per-task salary-slip release setting and, when cost is enabled,
 * the cost allocation details and their status-B allocation bills. Each record first goes through
 * checkOnHoldStatus, and only if that passes through checkCalTableRecord, which checks slip
 * release, business-data generation, payment and calculation states before the allocation checks.
 * Ids of records whose allocation details are all non-B are collected and passed on as the
 * comma-joined option variable allotCalPersonIdList.
 */
package kd.swc.hsas.opplugin.validator.cal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.cal.helper.PaySalarySlipHelper;
import kd.swc.hsas.common.enums.ReleaseSalarySlipEnum;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 核算表反审核校验器
 */
public class CalTableUnAuditValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // An empty batch returns early, so no queries run and the option variable is not set.
        if (SWCArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        // 准备数据。算薪任务id的集合，用于批量查询任务的【发放工资条】设置
        Set<Long> calPayRollTaskIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // The set merges duplicates, so records that share a task give a single id to the
            // release-setting lookup.
            calPayRollTaskIds.add(dynamicObject.getLong("caltask.id"));
        }
        // 校验单据
        checkCalTablesAudit(dataEntities, new ArrayList<>(calPayRollTaskIds));
    }

    /**
     * Allocation details are looked up from getDataEntities(), not from the dataEntities argument,
     * so both must hold the same batch for the per-record checks to find their details.
     */
    public void checkCalTablesAudit(ExtendedDataEntity[] dataEntities, List<Long> calPayRollTaskIds) {
        // 根据算薪任务id查询【发放工资条】设置
        Map<Long, ReleaseSalarySlipEnum> releaseSalarySlip = PaySalarySlipHelper.getReleaseSalarySlip(new ArrayList<>(calPayRollTaskIds));

        // 获取核算表关联的【成本分薪明细】数据
        DynamicObject[] allotDetailArr = this.getAllotDetailArr();
        // 把【成本分薪明细】根据【核算表】汇总,用于查询【成本分薪明细】相关业务
        Map<Long, List<DynamicObject>> calPersonIdRefAllotDetailMap = this.getCalPersonIdRefAllotDetailMap(allotDetailArr);
        // 缓存所有分配单主键，用于后续查询使用
        Set<Long> allotBillIdSet = new HashSet<>(allotDetailArr.length);
        // Only details whose allotbillstatus is B feed the bill query; this matches the split in
        // checkCalTableRecord, where B details block the unaudit and the rest count as deletable.
        for (DynamicObject allotDetail : allotDetailArr) {
            Long allotBillId = allotDetail.getLong("allotbill");
            String allotBillStatus = allotDetail.getString("allotbillstatus");
            if ("B".equals(allotBillStatus)) {
                allotBillIdSet.add(allotBillId);
            }
        }
        // 根据分配单主键，查询所有分配单数据
        Map<Long, DynamicObject> allotBillMap = this.queryAllotBillMapByAllotBillSet(allotBillIdSet);
        // 核算表主键集合，记录可以删除的核算表主键
        List<Long> allotCalPersonIdList = new ArrayList<>(dataEntities.length);
        // 校验单据，如果满足删除条件，才校验分薪业务
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 检查终止发放状态
            if (this.checkOnHoldStatus(dataEntity)) {
                // A stopped-pay record already has its error, so the remaining checks are skipped
                // and no further messages are added to it.
                continue;
            }
            // 检查核算表
            this.checkCalTableRecord(dataEntity, calPersonIdRefAllotDetailMap, allotBillMap, allotCalPersonIdList, releaseSalarySlip);
        }
        // 核算表主键集合，记录可以删除的核算表主键
        getOption().setVariableValue("allotCalPersonIdList", StringUtils.join(allotCalPersonIdList, ","));
    }

    /**
     * 获取【成本分薪明细】业务数据的数组
     */
    private DynamicObject[] getAllotDetailArr() {
        // 成本系统不启用，不校验
        if (!CostHelper.isEnableCost()) {
            // With cost disabled, the empty array leads to an empty grouping map, which makes
            // checkCalTableRecord skip every allocation check.
            return new DynamicObject[0];
        }
        ExtendedDataEntity[] dataEntities = getDataEntities();
        List<Long> idList = new ArrayList<>(dataEntities.length);
        List<Long> calTaskIdList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            idList.add(dataEntity.getDataEntity().getLong("id"));
            calTaskIdList.add(dataEntity.getDataEntity().getLong("caltask.id"));
        }
        // Filtering on both task ids and record ids limits the detail query to rows of this batch.
        return this.queryAllotDetailArrByCalTablePkIds(idList, calTaskIdList);
    }

    /**
     * 检查终止发放状态
     */
    private boolean checkOnHoldStatus(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String onholdstatus = dynamicObject.getString("onholdstatus");
        // onholdstatus is read as a string, so the enum code is converted with String.valueOf
        // before comparing.
        if (String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(onholdstatus)) {
            String fileNumber = dynamicObject.getString("salaryfile.number");
            String failMessage = String.format(
                    Locale.ROOT,
                    ResManager.loadKDString(
                            "编号为%s的档案：核算记录为终止发放状态，无法反审核。",
                            "CalTableUnAuditValidator_8",
                            "swc-hsas-opplugin",
                            new Object[0]),
                    fileNumber
            );
            this.addErrorMessage(dataEntity, failMessage);
            // Returning true tells the caller to skip checkCalTableRecord for this record.
            return true;
        }
        return false;
    }

    /**
     * 校验【核算表】
     */
    private void checkCalTableRecord(
            ExtendedDataEntity dataEntity,
            Map<Long, List<DynamicObject>> allotDetailMap,
            Map<Long, DynamicObject> allotBillMap,
            List<Long> allotCalPersonIdList,
            Map<Long, ReleaseSalarySlipEnum> releaseSalarySlip) {
        if (dataEntity == null || dataEntity.getDataEntity() == null) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("校验对象为空，可能已被删除，请核实。", "CalTableAuditValidator_7", "swc-hsas-opplugin"));
            return;
        }
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String fileNumber = dynamicObject.getString("salaryfile.number");

        // 控制参数：工资条发放审核
        long calTaskId = dynamicObject.getLong("caltask.id");
        // A task without a release setting gives null here, so the slip-release checks are skipped
        // for its records.
        ReleaseSalarySlipEnum releaseSalarySlipEnum = releaseSalarySlip.get(calTaskId);
        if (ReleaseSalarySlipEnum.AUDIT == releaseSalarySlipEnum) {
            // Under the AUDIT setting, a released or releasing slip stops the check at once with a
            // single message.
            if (SWCStringUtils.equals(ReleaseStateEnum.RELEASED.getCode(), dynamicObject.getString("salarystatus"))) {
                String failMessage = String.format(Locale.ROOT,
                        ResManager.loadKDString("编号为%s的档案：核算记录已发布工资条，无法反审核。", "CalTableUnAuditValidator_9", "swc-hsas-opplugin"), fileNumber);
                this.addErrorMessage(dataEntity, failMessage);
                return;
            }

            if (SWCStringUtils.equals(ReleaseStateEnum.RELEASEING.getCode(), dynamicObject.getString("salarystatus"))) {
                String failMessage = String.format(Locale.ROOT,
                        ResManager.loadKDString("编号为%s的档案：核算记录正在进行工资条发布，无法反审核。", "CalTableUnAuditValidator_10", "swc-hsas-opplugin"), fileNumber);
                this.addErrorMessage(dataEntity, failMessage);
                return;
            }
        }

        String onHoldStatus = dynamicObject.getString("onholdstatus");
        String calState = dynamicObject.getString("calstatus");
        String payState = dynamicObject.getString("paystatus");
        String bizdatagenstatus = dynamicObject.getString("bizdatagenstatus");
        //已生成的不允许反审核
        boolean hasStatusError = false;
        // Unlike the slip checks, the state checks below don't return; each adds its own message
        // and sets hasStatusError, so one record can get several errors, e.g. bizdatagenstatus 2
        // plus an unaudited calstatus gives two.
        if (SWCStringUtils.equals(bizdatagenstatus, "2")) {
            hasStatusError = true;
            String failMessage = String.format(Locale.ROOT,
                    ResManager.loadKDString("编号为%s的档案：生成业务数据状态为已生成的数据不允许进行反审核。", "CalTableUnAuditValidator_11", "swc-hsas-opplugin"),
                    fileNumber);
            this.addErrorMessage(dataEntity, failMessage);
        }
        // Only the UNCREATE and UNPAY pay states pass; any other value, null included, adds the
        // payment-stage error.
        if (!PayStateEnum.UNCREATE.getCode().equals(payState) && !PayStateEnum.UNPAY.getCode().equals(payState)) {
            hasStatusError = true;
            String failMessage = String.format(Locale.ROOT,
                    ResManager.loadKDString("编号为%s的档案：核算结果已进入付款阶段，无法反审核。", "CalTableApproveValidator_6", "swc-hsas-opplugin"),
                    fileNumber);
            this.addErrorMessage(dataEntity, failMessage);
        }
        // Branch order matters: the STATUS_RELEASE plus APPROVALED case is allowed before the
        // general APPROVAL/APPROVALED rejection, so moving it below would reject those records.
        // Any calstatus not named in these branches falls to the final else and is reported as
        // unaudited.
        if (CalStateEnum.AUDIT.getCode().equals(calState) || CalStateEnum.APPROVALED_NOT_PASS.getCode().equals(calState)) {
            // 已审核或审批不通过，允许反审核
        } else if (String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()).equals(onHoldStatus) && CalStateEnum.APPROVALED.getCode().equals(calState)) {
            // 发放状态为 STATUS_RELEASE 且已审批，允许反审核
        } else if (CalStateEnum.APPROVAL.getCode().equals(calState) || CalStateEnum.APPROVALED.getCode().equals(calState)) {
            hasStatusError = true;
            String failMessage = String.format(Locale.ROOT,
                    ResManager.loadKDString("编号为%s的档案：核算记录已经审批，无法反审核。", "CalTableUnAuditValidator_1", "swc-hsas-opplugin"),
                    fileNumber);
            this.addErrorMessage(dataEntity, failMessage);
        } else if (CalStateEnum.WAIT_APPROVALED.getCode().equals(calState)) {
            hasStatusError = true;
            String failMessage = String.format(Locale.ROOT,
                    ResManager.loadKDString("编号为%s的档案：核算记录已经待审批，无法再次反审核。", "CalTableUnAuditValidator_6", "swc-hsas-opplugin"),
                    fileNumber);
            this.addErrorMessage(dataEntity, failMessage);
        } else if (CalStateEnum.APPROVALING.getCode().equals(calState)) {
            hasStatusError = true;
            String failMessage = String.format(Locale.ROOT,
                    ResManager.loadKDString("编号为%s的档案：核算记录审批中，无法再次反审核。", "CalTableUnAuditValidator_7", "swc-hsas-opplugin"),
                    fileNumber);
            this.addErrorMessage(dataEntity, failMessage);
        } else {
            hasStatusError = true;
            String failMessage = String.format(Locale.ROOT,
                    ResManager.loadKDString("编号为%s的档案：核算结果未审核，无法反审核。", "CalTableUnAuditValidator_3", "swc-hsas-opplugin"),
                    fileNumber);
            this.addErrorMessage(dataEntity, failMessage);
        }
        // 状态校验完了，继续校验成本分薪
        String allotStatus = dynamicObject.getString("allotstatus");
        // 已有状态校验错误或没有成本分薪明细时，直接跳过
        if (hasStatusError || CollectionUtils.isEmpty(allotDetailMap)) {
            // Allocation checks run only for records that passed every state check; an empty map
            // means cost is disabled or the batch has no details.
            return;
        }
        // 分配状态为 A 时不校验成本分薪
        if ("A".equals(allotStatus)) {
            // Allotstatus A skips the allocation check and also keeps the record out of
            // allotCalPersonIdList.
            return;
        }
        Long calPersonId = dynamicObject.getLong("id");
        List<DynamicObject> allotDetailList = allotDetailMap.get(calPersonId);
        // A record with no details of its own is allowed, and its id is not added to
        // allotCalPersonIdList.
        if (allotDetailList == null || allotDetailList.isEmpty()) {
            // 成本启用，无成本分薪明细时，可以直接反审核
            return;
        }
        int allotDetailListSize = allotDetailList.size();
        Set<Long> allotBillIdSet = new HashSet<>(allotDetailListSize);
        List<Long> toDeleteAllotDetailIdList = new ArrayList<>(allotDetailListSize);
        // 检查成本分薪明细
        for (DynamicObject obj : allotDetailList) {
            Long allotDetailId = obj.getLong("id");
            String allotBillStatus = obj.getString("allotbillstatus");
            Long allotBillId = obj.getLong("allotbill");
            // Details with status B collect their bill id, and the set merges repeats; all other
            // details count as deletable.
            if ("B".equals(allotBillStatus)) {
                allotBillIdSet.add(allotBillId);
            } else {
                toDeleteAllotDetailIdList.add(allotDetailId);
            }
        }
        // 当核算表关联成本分薪明细全部可以删除时
        if (toDeleteAllotDetailIdList.size() == allotDetailListSize) {
            allotCalPersonIdList.add(calPersonId);
        }
        if (!allotBillIdSet.isEmpty()) {
            String salaryNumber = dynamicObject.getString("salaryfile.number");
            String personName = dynamicObject.getString("salaryfile.person.name");
            // Adds one message per distinct B bill that allotBillMap holds.
            this.fillAllotDetailErrorMsg(allotBillIdSet, personName, salaryNumber, allotBillMap, dataEntity);
        }
    }

    /**
     * 填充成本分薪明细错误信息
     */
    private void fillAllotDetailErrorMsg(Set<Long> allotBillIdSet, String personName, String salaryNumber,
                                         Map<Long, DynamicObject> allotBillMap, ExtendedDataEntity dataEntity) {
        // With an empty bill map there is nothing to look up, so no message is added even though B
        // details exist.
        if (CollectionUtils.isEmpty(allotBillMap)) {
            return;
        }
        String billMessage = "";
        for (Long allotBillId : allotBillIdSet) {
            DynamicObject allotBill = allotBillMap.get(allotBillId);
            if (allotBill == null) {
                // Bill ids the query did not return are skipped without a message.
                continue;
            }
            String financingStatus = allotBill.getString("financingstatus");
            String billNo = allotBill.getString("billno");
            // financingstatus B selects the submitted-to-finance message; any other value selects
            // the generated message. Both quote the bill number.
            if ("B".equals(financingStatus)) {
                // 已提交财务
                billMessage = ResManager.loadKDString(
                        "{0}（{1}）：反审核失败。原因：成本分配单已提交财务，不允许直接反审核。建议：将分配单“{2}”撤销提交财务并删除后再反审核。",
                        "CalTableUnAuditValidator_4",
                        "swc-hsas-opplugin",
                        new Object[]{personName, salaryNumber, billNo}
                );
            } else {
                // 已生成
                billMessage = ResManager.loadKDString(
                        "{0}（{1}）：反审核失败。原因：成本分配单已生成，不允许直接反审核。建议：将分配单“{2}”删除后再反审核。",
                        "CalTableUnAuditValidator_5",
                        "swc-hsas-opplugin",
                        new Object[]{personName, salaryNumber, billNo}
                );
            }
            this.addErrorMessage(dataEntity, billMessage);
        }
    }

    /**
     * 根据核算表主键查询【成本分薪明细】数据
     */
    private DynamicObject[] queryAllotDetailArrByCalTablePkIds(List<Long> calTablePkIds, List<Long> calTaskIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotdetail");
        QFilter calTaskIdFilter = new QFilter("caltask.id", "in", calTaskIdList);
        calTaskIdFilter.and(new QFilter("caltableid", "in", calTablePkIds));
        String selectProperties = "id,caltableid,allotbillstatus,allotbill";
        // Returns raw rows carrying only the four fields that the grouping and status checks read.
        return helper.queryOriginalArray(selectProperties, new QFilter[]{calTaskIdFilter});
    }

    /**
     * 把【成本分薪明细】根据【核算表】汇总
     */
    private Map<Long, List<DynamicObject>> getCalPersonIdRefAllotDetailMap(DynamicObject[] allotDetailArr) {
        if (allotDetailArr == null || allotDetailArr.length == 0) {
            return new HashMap<>(0);
        }
        Map<Long, List<DynamicObject>> calPersonIdRefAllotDetailMap = new HashMap<>(allotDetailArr.length);
        for (DynamicObject dynamicObject : allotDetailArr) {
            // The key is caltableid, which matches the record id read in checkCalTableRecord, so
            // each record finds its own details.
            Long calPersonId = dynamicObject.getLong("caltableid");
            List<DynamicObject> allotDetailList = calPersonIdRefAllotDetailMap.get(calPersonId);
            if (allotDetailList == null) {
                allotDetailList = new ArrayList<>();
                calPersonIdRefAllotDetailMap.put(calPersonId, allotDetailList);
            }
            allotDetailList.add(dynamicObject);
        }
        return calPersonIdRefAllotDetailMap;
    }

    /**
     * 根据所有的成本分配单ID，查询出对应的数据
     *
     * @param allotBillSet 分配单ID，用 Set 来去重
     */
    private Map<Long, DynamicObject> queryAllotBillMapByAllotBillSet(Set<Long> allotBillSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotbill");
        QFilter allotBillIdFilter = new QFilter("id", "in", allotBillSet);
        String selectProperties = "billno,financingstatus,finaccountstatus";
        DynamicObject[] allotBillArr = helper.query(selectProperties, new QFilter[]{allotBillIdFilter});
        Map<Long, DynamicObject> allotBillMap = new HashMap<>();
        for (DynamicObject allotBillObj : allotBillArr) {
            Long allotBillId = allotBillObj.getLong("id");
            // Keeps the first row for an id if the query returns more than one for the same bill.
            if (!allotBillMap.containsKey(allotBillId)) {
                allotBillMap.put(allotBillId, allotBillObj);
            }
        }
        return allotBillMap;
    }

}
