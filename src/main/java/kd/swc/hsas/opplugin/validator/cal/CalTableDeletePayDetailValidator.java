/*
 * Validates salary calculation records before their pay details are deleted, and attaches a
 * localized error, keyed by salary file number, to each record that must not proceed. First, each
 * record's pay status and salary slip release status are checked in memory, and only unpaid
 * records with no released slip are kept in calIdDataEntityMap. Those kept ids then go through two
 * service lookups, bank card changes and exported bank offers. Each hit is reported and removed
 * from calPersonTableMap, which maps record id to calresultid. Finally, the calresultid values
 * left in that map drive a query for approval bills that hold the records' pay details.
 */
package kd.swc.hsas.opplugin.validator.cal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.approve.ApproveBillService;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 核算记录删除发放明细校验器
 */
public class CalTableDeletePayDetailValidator extends SWCDataBaseValidator {

    private static final Log log = LogFactory.getLog(CalTableDeletePayDetailValidator.class);

    @Override
    public void validate() {
        // An empty or missing batch returns before any check, so no error is added and no service
        // call is made.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (SWCArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        checkStatus(dataEntities);
    }

    /**
     * Works in three phases: per-record status checks, batch lookups by record id, then the
     * approval-bill check on whatever calPersonTableMap still holds.
     */
    private void checkStatus(ExtendedDataEntity[] dataEntities) {
        Map<Long, ExtendedDataEntity> calIdDataEntityMap = new HashMap<>(16);
        Map<Long, Long> calPersonTableMap;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // Pay status is compared against the five blocking codes in order, so the first match
            // decides the message and the record gets no further checks.
            String payState = data.getString("paystatus");
            String fileNumber = data.getString("salaryfile.number");
            String failMessage;
            if (PayStateEnum.UNCREATE.getCode().equals(payState)) {
                failMessage = String.format(Locale.ROOT, ResManager
                    .loadKDString("编号为%s的档案：未生成发放明细，无法删除发放明细。", "CalTableDeletePayDetailValidator_0",
                        "swc-hsas-opplugin", new Object[0]), fileNumber);
                this.addErrorMessage(dataEntity, failMessage);
            } else if (PayStateEnum.PREPAREPAY.getCode().equals(payState)) {
                failMessage = String.format(Locale.ROOT, ResManager
                    .loadKDString("编号为%s的档案：生成的发放明细已进入付款准备，无法删除发放明细。",
                        "CalTableDeletePayDetailValidator_1", "swc-hsas-opplugin", new Object[0]),
                    fileNumber);
                this.addErrorMessage(dataEntity, failMessage);
            } else if (PayStateEnum.PAID.getCode().equals(payState)) {
                failMessage = String.format(Locale.ROOT, ResManager
                    .loadKDString("编号为%s的档案：生成的发放明细已付款，无法删除发放明细。",
                        "CalTableDeletePayDetailValidator_2", "swc-hsas-opplugin", new Object[0]),
                    fileNumber);
                this.addErrorMessage(dataEntity, failMessage);
            } else if (PayStateEnum.PAYING.getCode().equals(payState)) {
                failMessage = String.format(Locale.ROOT, ResManager
                    .loadKDString("编号为%s的档案：生成的发放明细付款中，无法删除发放明细。",
                        "CalTableDeletePayDetailValidator_3", "swc-hsas-opplugin", new Object[0]),
                    fileNumber);
                this.addErrorMessage(dataEntity, failMessage);
            } else if (PayStateEnum.PAYFAIL.getCode().equals(payState)) {
                failMessage = String.format(Locale.ROOT, ResManager
                    .loadKDString("档案“%s”的发放明细付款失败并处于待重付状态，无法删除发放明细。",
                        "CalTableDeletePayDetailValidator_12", "swc-hsas-opplugin", new Object[0]),
                    fileNumber);
                this.addErrorMessage(dataEntity, failMessage);
            } else {
                // The slip release check is reached only when pay status is none of the five
                // blocking codes, so a record that is both paid and released reports only the paid
                // error.
                String salarySlipStatus = data.getString("salarystatus");
                if (ReleaseStateEnum.RELEASED.getCode().equals(salarySlipStatus)) {
                    failMessage = String.format(Locale.ROOT, ResManager
                            .loadKDString("编号为%s的档案：核算记录已发布工资条，无法删除发放明细。请先回收工资条。",
                                    "CalTableDeletePayDetailValidator_10", "swc-hsas-opplugin",
                                    new Object[0]),
                        fileNumber);

                    this.addErrorMessage(dataEntity, failMessage);
                } else if (PayStateEnum.UNPAY.getCode().equals(payState)) {
                    Long id = data.getLong("id");
                    // Keyed by record id; a duplicate id in the batch keeps only the last entity,
                    // so only that one can receive later errors.
                    calIdDataEntityMap.put(id, dataEntity);
                }
            }
        }
        // When nothing was queued, the service lookups and the approval-bill query are skipped.
        if (calIdDataEntityMap.isEmpty()) {
            return;
        }
        // Starts with every queued record; ids are removed as later checks fail them, so the
        // approval-bill query sees only records with no error yet.
        calPersonTableMap = new HashMap<>(calIdDataEntityMap.size());
        calIdDataEntityMap
            .forEach((calPersonId, dataEntity) -> calPersonTableMap.put(calPersonId,
                dataEntity.getDataEntity().getLong("calresultid")));
        HSASCalListService calService = new HSASCalListService();
        Set<Long> calPersonIds = calService
            .acctModifyIds(new ArrayList<>(calIdDataEntityMap.keySet()));
        // Records with a bank card change are removed from calPersonTableMap before the
        // approval-bill check, so they never receive that error.
        calPersonIds.forEach(calPersonTableMap::remove);
        // This template keeps its %s unfilled, because addFileNumberError formats it once for each record
        // with that record's file number.
        String failMessage = ResManager.loadKDString("编号为%s的档案：生成的发放明细已发起银行卡信息变更，无法删除发放明细。",
            "CalTableDeletePayDetailValidator_4", "swc-hsas-opplugin", new Object[0]);
        for (Long calPersonId : calPersonIds) {
            ExtendedDataEntity dataEntity = calIdDataEntityMap.get(calPersonId);
            // The service may return an id that is not in the map, in which case get gives null
            // and addFileNumberError skips it.
            this.addFileNumberError(dataEntity, failMessage);
        }
        // This lookup is given all queued ids, including those already flagged for a bank card
        // change, so one record can receive both errors.
        Set<Long> calPersonBankOfferIds = calService
                .bankOfferInvalidedIds(new ArrayList<>(calIdDataEntityMap.keySet()));
        failMessage = ResManager.loadKDString("编号为%s的档案：生成的发放明细已有导出报盘记录，无法删除发放明细。",
                "CalTableDeletePayDetailValidator_5", "swc-hsas-opplugin", new Object[0]);
        for (Long calTableId : calPersonBankOfferIds) {
            ExtendedDataEntity dataEntity = calIdDataEntityMap.get(calTableId);
            this.addFileNumberError(dataEntity, failMessage);
        }
        // Removing these ids as well leaves calPersonTableMap with only the records that passed
        // both lookups.
        calPersonBankOfferIds.forEach(calPersonTableMap::remove);
        this.checkPayDetailsInApproveBills(dataEntities,calPersonTableMap);
    }

    /**
     * Fills the template's %s with the record's salaryfile.number and attaches the result; a null
     * entity is ignored, so unknown ids add nothing.
     */
    private void addFileNumberError(ExtendedDataEntity dataEntity, String failMessage) {
        if (dataEntity != null) {
            DynamicObject data = dataEntity.getDataEntity();
            String fileNumber = data.getString("salaryfile.number");
            failMessage = String.format(Locale.ROOT, failMessage, fileNumber);
            this.addErrorMessage(dataEntity, failMessage);
        }
    }
    /**
     * Finds approval bills whose entries reference the remaining calresultid values. It keeps the
     * pay detail ids only from bills whose template is a pay-detail template, loads those pay
     * details where they are not abandoned, and flags each record whose id equals a loaded
     * calpersonid.
     */
    private void checkPayDetailsInApproveBills(ExtendedDataEntity[] dataEntities,Map<Long, Long> calPersonTableMap) {

        SWCDataServiceHelper approveHelper = new SWCDataServiceHelper("hsas_approvebill");
        QFilter calTableIdFilter = new QFilter("calentryentity.caltableid", "in", calPersonTableMap.values());
        DynamicObjectCollection approveBillCol = approveHelper.queryOriginalCollection(
            "id,billstatus,approvebilltpl.id,calentryentity.caltableid, calentryentity.paydetailid",
            new QFilter[]{calTableIdFilter});
        Set<Long> tplIdSet = new HashSet<>(16);
        // Templates are gathered first so ApproveBillService.isPayDetail resolves them in a single
        // call instead of one call per bill.
        approveBillCol
            .forEach(data -> tplIdSet.add(data.getLong("approvebilltpl.id")));
        // 获取模板是否为发放明细
        Map<Long, Boolean> tplIsPayDetailMap = ApproveBillService.isPayDetail(tplIdSet);
        Set<Long> payDetailIdSet = new HashSet<>(16);
        approveBillCol.forEach(data -> {
            Long tplId = data.getLong("approvebilltpl.id");
            // 模板类型为发放明细
            if (tplIsPayDetailMap.getOrDefault(tplId, Boolean.FALSE)) {
                // 发放明细Id
                payDetailIdSet.add(data.getLong("calentryentity.paydetailid"));
            }
        });
        // With no pay-detail bills found, the pay detail query is skipped and no error is added.
        if (payDetailIdSet.isEmpty()) {
            return;
        }
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter idFilter = new QFilter("id", "in", payDetailIdSet);
        // Only pay details whose abandonedstatus is "0" are loaded, so abandoned pay details never
        // block the deletion.
        QFilter abandonedStatusFilter = new QFilter("abandonedstatus", "=", "0");
        DynamicObjectCollection payDetailCol = payDetailHelper.queryOriginalCollection("id,caltableid, calpersonid",
            new QFilter[]{idFilter, abandonedStatusFilter});
        // 已在审批单中的发放明细对应的核算记录id
        Set<Long> calPersonPayDetailSet = payDetailCol.stream()
            .map(payDetail -> payDetail.getLong("calpersonid"))
            .collect(Collectors.toSet());
        // Scans the whole batch and matches by record id against calpersonid, not by the
        // calresultid used in the bill query.
        for (ExtendedDataEntity extendedData : dataEntities) {
            DynamicObject data = extendedData.getDataEntity();
            Long id = data.getLong("id");
            if (calPersonPayDetailSet.contains(id)) {
                String fileNumber = data.getString("salaryfile.number");
                String errorMsg = String.format(Locale.ROOT,
                    ResManager.loadKDString("编号为%s的档案：核算记录关联的发放明细已在审批单中，无法删除发放明细。",
                        "CalTableDeletePayDetailValidator_6", "swc-hsas-opplugin", new Object[0]),
                    fileNumber);
                this.addErrorMessage(extendedData, errorMsg);
            }
        }
    }

}
