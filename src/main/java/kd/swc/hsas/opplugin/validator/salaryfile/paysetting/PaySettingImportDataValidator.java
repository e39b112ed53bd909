/*
 * Validates imported pay-setting records before save, recording every problem as a fatal error on
 * the affected entity rather than stopping at the first one. A first pass over the entities
 * collects payroll-group ids, checks each entry's pay subject against the subjects allowed for the
 * salary file's org and payroll region, and checks each entry's field combinations. Allowed
 * subjects are queried once per org and region pair and cached in a table for this call. A second
 * stage requires bank card numbers for the two bank-card pay categories and checks designated
 * salary items against the items the helper maps to each payroll group.
 */
package kd.swc.hsas.opplugin.validator.salaryfile.paysetting;

import com.google.common.collect.HashBasedTable;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.common.constants.PaySalaryAccountConstants;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪酬发放设置模板数据校验
 */
public class PaySettingImportDataValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Set<Long> employeeIdList = new HashSet<>(16);
        Set<Long> payRollGroupIdList = new HashSet<>(16);
        // Cache of allowed pay-subject id sets, with org id as the row key and payroll-region id
        // as the column key, so entities that share an org and region trigger only one query
        // between them.
        HashBasedTable<Long, Long, Set<Long>> orgCountryTable = HashBasedTable.create();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            addIdToList(employeeIdList, extendedDataEntity, "salaryfile.employee.id");
            addIdToList(payRollGroupIdList, extendedDataEntity, "salaryfile.payrollgroup.id");
            queryPaySubjectBySalaryFile(orgCountryTable, extendedDataEntity);
            validatePaySettingEntry(extendedDataEntity);
        }
        // The cache is only needed by the loop above and is emptied before the remaining checks.
        orgCountryTable.clear();
        validatePersonBankCardNumber(dataEntities);
        // Queried once for all collected payroll-group ids after the loop, rather than once per
        // entity.
        final Map<Long, Set<Long>> payRollGroupAndItemMap = PaySalarySettingHelper.getPayRollGroupAndItemMap(payRollGroupIdList);
        validateImportSalaryItem(dataEntities, payRollGroupAndItemMap);
    }

    /**
     * 将指定字段的id添加到集合
     */
    private void addIdToList(final Set<Long> idSet, final ExtendedDataEntity extendedDataEntity, final String idKey) {
        DynamicObject paySettingImportDy = extendedDataEntity.getDataEntity();
        long id = paySettingImportDy.getLong(idKey);
        idSet.add(id);
    }


    private void queryPaySubjectBySalaryFile(final HashBasedTable<Long, Long, Set<Long>> orgCountryTable
            , final ExtendedDataEntity extendedDataEntity) {
        DynamicObject paySettingImportDy = extendedDataEntity.getDataEntity();
        DynamicObject salaryFile = paySettingImportDy.getDynamicObject("salaryfile");
        Long orgId = salaryFile.getLong("org.id");
        Long countryId = salaryFile.getLong("payrollregion.id");
        // The table returns null only when this org and region pair has not been queried yet in
        // this call. An empty set from an earlier query is reused as is, so every entry of such an
        // entity then fails the pay-subject check.
        Set<Long> paySubjectSet = orgCountryTable.get(orgId, countryId);
        if (paySubjectSet == null) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_paysubject");
            QFilter filter = new QFilter("country.id", "=", countryId);
            // Pay subjects must belong to the region's country, be the current historical version
            // and be visible to the salary file's org through the base-data filter. They must also
            // have status "C" and enable "1"; all filters in the array must hold.
            BaseDataHisHelper.addHisCurrFilter(filter);
            filter.and(BaseDataServiceHelper.getBaseDataFilter("hsbs_paysubject", orgId));
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            DynamicObjectCollection paySubjectCol = helper.queryOriginalCollection("id", new QFilter[]{filter, statusFilter, enableFilter});
            paySubjectSet = paySubjectCol.stream().map(data -> data.getLong("id")).collect(Collectors.toSet());
            orgCountryTable.put(orgId, countryId, paySubjectSet);
        }
        validateSalaryFilePaySubject(extendedDataEntity, paySubjectSet);
    }

    /**
     * Adds one error per entry whose pay subject id is not in the allowed set, naming the subject
     * by its number, so one entity can collect several such errors.
     */
    private void validateSalaryFilePaySubject(final ExtendedDataEntity dataEntity, final Set<Long> idSet) {
        DynamicObject paySettingImportDy = dataEntity.getDataEntity();
        DynamicObjectCollection entryCollection = paySettingImportDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryCollection) {
            Long paySubjectId = entry.getLong("paysubject.id");
            if (!idSet.contains(paySubjectId)) {
                String paySubjectNumber = entry.getString("paysubject.number");
                addFatalErrorMessage(dataEntity,
                        String.format(Locale.ROOT,
                                ResManager.loadKDString("基础资料(支付主体)数据不存在或者不符合字段筛选条件：“%s”。",
                                        "PaySettingImportDataValidator_12",
                                        "swc-hsas-opplugin", new Object[0]),
                                paySubjectNumber));
            }
        }
    }

    /**
     * 校验发放设置 的分录数据
     */
    private void validatePaySettingEntry(final ExtendedDataEntity extendedDataEntity) {
        DynamicObject paySettingImportDy = extendedDataEntity.getDataEntity();
        DynamicObjectCollection dynamicObjectCollection = paySettingImportDy.getDynamicObjectCollection("entryentity");
        // An empty entry list is reported here. The loop below then does nothing, so no
        // entry-level errors follow for that entity.
        if (dynamicObjectCollection.isEmpty()) {
            addFatalErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("薪资发放设置为空，导入失败。",
                            "PaySettingImportDataValidator_11",
                            "swc-hsas-opplugin", new Object[0]));
        }

        // Each entry goes through all three checks, so a single entry can produce several errors.
        for (DynamicObject paySettingImportEntryDy : dynamicObjectCollection) {
            validatePaymentWay(extendedDataEntity, paySettingImportEntryDy);
            validatePayType(extendedDataEntity, paySettingImportEntryDy);
            validateSalaryItemType(extendedDataEntity, paySettingImportEntryDy);
        }

    }

    private void validateSalaryItemType(final ExtendedDataEntity extendedDataEntity
            , final DynamicObject paySettingImportEntryDy) {
        // For the ALL or OTHER salary-item marks, an entry must not name a specific salary item,
        // so a non-zero salaryitem id is reported. The converse rule for mark "1" is enforced in
        // validateImportSalaryItem.
        String salaryItemMark = paySettingImportEntryDy.getString("salaryitemmark");
        if (PaySalaryAccountConstants.SALARYITEMMARK_ALL.equals(salaryItemMark) || PaySalaryAccountConstants.SALARYITEMMARK_OTHER.equals(salaryItemMark)) {
            Long salaryItemId = paySettingImportEntryDy.getLong("salaryitem.id");
            if (salaryItemId.longValue() != 0) {
                String errorMsg = ResManager.loadKDString("薪酬实发项目为“其他”或“全部”时，无需填写“指定实发项目”，请调整。",
                        "PaySettingImportDataValidator_4",
                        "swc-hsas-opplugin", new Object[0]);
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }

    private void validatePayType(final ExtendedDataEntity extendedDataEntity
            , final DynamicObject paySettingImportEntryDy) {
        String payType = paySettingImportEntryDy.getString("paytype.paycategory.number");
        // A bank card number is only allowed for pay categories "1010_S" and "1020_S" (bank
        // transfer or wire transfer, per the error text). Any other category, including an empty
        // one, with a card number filled in is an error. validatePersonBankCardNumber enforces the
        // reverse, so a card number must be present exactly when the category is one of these two.
        if (!"1010_S".equals(payType) && !"1020_S".equals(payType)) {
            String bankCardNum = paySettingImportEntryDy.getString("perbankcard.bankcardnum");
            if (SWCStringUtils.isNotEmpty(bankCardNum)) {
                String errorMsg = ResManager.loadKDString("支付形式类别不为“银行转账”或“电汇”，无需填写银行账号，请调整。",
                        "PaySettingImportDataValidator_3",
                        "swc-hsas-opplugin", new Object[0]);
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }

    private void validatePaymentWay(final ExtendedDataEntity extendedDataEntity
            , final DynamicObject paySettingImportEntryDy) {
        // Payment way "0" (ratio) requires payamount to be zero and payrate to be non-zero; way
        // "1" (amount) requires the opposite. No other payment-way value is checked here. For
        // example, way "0" with rate 0.3 and amount 100 gets only the "no amount needed" error.
        String paymentWay = paySettingImportEntryDy.getString("paymentway");
        if ("0".equals(paymentWay)) {
            BigDecimal payAmount = paySettingImportEntryDy.getBigDecimal("payamount");
            // compareTo compares values while ignoring scale, so an amount of 0.00 counts as zero
            // here.
            if (BigDecimal.ZERO.compareTo(payAmount) != 0) {
                String errorMsg = ResManager.loadKDString("发放方式为“指定比例”时，无需填写“指定金额”，请调整。",
                        "PaySettingImportDataValidator_1",
                        "swc-hsas-opplugin", new Object[0]);
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
            BigDecimal payRate = paySettingImportEntryDy.getBigDecimal("payrate").stripTrailingZeros();
            if (BigDecimal.ZERO.compareTo(payRate) == 0) {
                String errorMsg = ResManager.loadKDString("发放方式为“指定比例”时，“发放比例”必填，请调整。",
                        "PaySettingImportDataValidator_8",
                        "swc-hsas-opplugin", new Object[0]);
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        } else if ("1".equals(paymentWay)) {
            BigDecimal payRate = paySettingImportEntryDy.getBigDecimal("payrate");
            if (BigDecimal.ZERO.compareTo(payRate) != 0) {
                String errorMsg = ResManager.loadKDString("发放方式为“指定金额”时，无需填写“发放比例”，请调整。",
                        "PaySettingImportDataValidator_2",
                        "swc-hsas-opplugin", new Object[0]);
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
            BigDecimal payAmount = paySettingImportEntryDy.getBigDecimal("payamount").stripTrailingZeros();
            if (BigDecimal.ZERO.compareTo(payAmount) == 0) {
                String errorMsg = ResManager.loadKDString("发放方式为“指定金额”时，“发放金额”必填，请调整。",
                        "PaySettingImportDataValidator_9",
                        "swc-hsas-opplugin", new Object[0]);
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }


    private void validatePersonBankCardNumber(final ExtendedDataEntity[] dataEntities) {
        // Runs after the first pass is complete, over the same entities.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject paySettingImportDy = extendedDataEntity.getDataEntity();
            DynamicObjectCollection dynamicObjectCollection = paySettingImportDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject paySettingImportEntryDy : dynamicObjectCollection) {
                String payType = paySettingImportEntryDy.getString("paytype.paycategory.number");
                // Only entries in the two bank-card categories need a card number; entries in any
                // other category are skipped.
                if (!"1010_S".equals(payType) && !"1020_S".equals(payType)) {
                    continue;
                }
                String importBankCardNum = paySettingImportEntryDy.getString("perbankcard.bankcardnum");
                if (SWCStringUtils.isEmpty(importBankCardNum)) {
                    String errorMsg = ResManager.loadKDString("请填写银行卡账号。",
                            "PaySettingImportDataValidator_10",
                            "swc-hsas-opplugin", new Object[0]);
                    addFatalErrorMessage(extendedDataEntity, errorMsg);
                }
            }
        }
    }

    private void validateImportSalaryItem(final ExtendedDataEntity[] dataEntities
            , final Map<Long, Set<Long>> payRollGroupAndItemMap) {
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject paySettingImportDy = extendedDataEntity.getDataEntity();
            DynamicObjectCollection dynamicObjectCollection = paySettingImportDy.getDynamicObjectCollection("entryentity");
            long payrollGroupId = paySettingImportDy.getLong("salaryfile.payrollgroup.id");
            // The map is keyed by payroll-group id; a group with no mapped items yields null here.
            Set<Long> itemList = payRollGroupAndItemMap.get(payrollGroupId);
            for (DynamicObject paySettingImportEntryDy : dynamicObjectCollection) {
                String salaryItemMark = paySettingImportEntryDy.getString("salaryitemmark");
                // Only mark "1" (designated item) is checked: the item must be set and must belong
                // to the salary file's payroll group.
                if ("1".equals(salaryItemMark)) {
                    Long salaryItemId = paySettingImportEntryDy.getLong("salaryitem.id");
                    if (salaryItemId.longValue() == 0) {
                        String errorMsg = ResManager.loadKDString("薪酬实发项目为指定项目时，指定实发项目编码必填，请调整。",
                                "PaySettingImportDataValidator_6",
                                "swc-hsas-opplugin", new Object[0]);
                        addFatalErrorMessage(extendedDataEntity, errorMsg);
                    } else {
                        // A missing or empty item set for the group rejects every designated item.
                        // For example, a group with no map entry fails any entry whose salaryitem
                        // id is non-zero.
                        if (CollectionUtils.isEmpty(itemList) || !itemList.contains(salaryItemId)) {
                            String errorMsg = ResManager.loadKDString("只可导入档案所属薪资核算组中，计算规则所有版本中标记为“实发”的薪酬项目。",
                                    "PaySettingImportDataValidator_7",
                                    "swc-hsas-opplugin", new Object[0]);
                            addFatalErrorMessage(extendedDataEntity, errorMsg);
                        }
                    }
                }
            }
        }
    }
}
