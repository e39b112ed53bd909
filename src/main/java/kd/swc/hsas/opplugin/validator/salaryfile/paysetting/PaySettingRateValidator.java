/*
 * Checks that the pay setting rows paid by percentage add up to exactly 100% in each group, and
 * that no group is paid only by fixed amounts. A row joins the group of its salary item id when
 * its mark is not in NOTTARGET, and otherwise the group of the mark itself. Percentage rows add
 * their rate to payRateMap; all other rows go into isAmountSet. A group with amount rows but no
 * percentage row gets an "amount only" message, and any percentage group whose sum is not 100 gets
 * a sum message. The next validator in the chain runs only when this one finds nothing.
 */
package kd.swc.hsas.opplugin.validator.salaryfile.paysetting;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsas.common.constants.PaySalaryAccountConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Description: 检查发放项目中，按百分比发放的总和不等于100%
 */
public class PaySettingRateValidator extends PaySettingBaseValidator {

    /**
     * Returns this validator's messages if there are any; otherwise it returns whatever the rest
     * of the chain returns.
     */
    @Override
    List<String> validator(DynamicObject paySetting) {
        DynamicObjectCollection paySettingEntryCol = paySetting.getDynamicObjectCollection("entryentity");
        List<String> errMsg = new ArrayList<>(10);

        // 薪酬实发项目需要进行校验,key为薪酬实发项目栏目标记,value为百分比总和
        Set<Object> isAmountSet = new HashSet<>(16);
        // Keys are either salary item ids (Long) or marks (String), so an item-id group and a mark
        // group never merge.
        Map<Object, BigDecimal> payRateMap = new HashMap<>(16);
        // Holds names only for targeted rows, which are the only groups keyed by id; it is used
        // just to label messages.
        Map<Long, String> salaryItemIdMapName = new HashMap<>(16);

        for (DynamicObject entryData : paySettingEntryCol) {
            String salaryItemMark = entryData.getString("salaryitemmark");
            // Decides how the row is grouped: true groups by item id, false groups by the mark
            // string.
            boolean isTarget = !PaySalaryAccountConstants.NOTTARGET.contains(salaryItemMark);
            String paymentWay = entryData.getString("paymentway");
            // 实发项目
            long salaryItemId = entryData.getLong("salaryitem.id");
            String salaryItemName = entryData.getString("salaryitem.name");
            if (isTarget) {
                salaryItemIdMapName.put(salaryItemId, salaryItemName);
            }
            // 发放方式为按百分比
            if ("0".equals(paymentWay)) {
                // 获取该实发项目的百分比
                BigDecimal payRate = entryData.getBigDecimal("payrate");
                // Example: two targeted rows for item id 7 with rates 60 and 40 accumulate to 7 →
                // 100, which later passes the sum check.
                if (isTarget) {
                    // 累计百分比
                    BigDecimal payRateTotal = payRateMap.get(salaryItemId) == null ? BigDecimal.ZERO
                        : payRateMap.get(salaryItemId);
                    // A missing entry starts from zero, so the first percentage row of a group
                    // creates its total.
                    payRateMap.put(salaryItemId, payRateTotal.add(payRate));
                } else {
                    // 累计百分比
                    BigDecimal payRateTotal = payRateMap.get(salaryItemMark) == null ? BigDecimal.ZERO
                        : payRateMap.get(salaryItemMark);
                    // Non-targeted rows that share a mark pool their rates into one total.
                    payRateMap.put(salaryItemMark, payRateTotal.add(payRate));
                }
            } else {
                // Any payment way other than "0", including an empty one, counts as an amount row
                // for its group.
                isAmountSet.add(isTarget ? salaryItemId : salaryItemMark);
            }
        }

        // 待校验数据的记录与非校验数据的比对
        Set<Object> isProportionSet = payRateMap.keySet();
        // A group with both amount and percentage rows is removed here and left to the 100% sum
        // check alone.
        Set<Object> isNotProportionSet =
            isAmountSet.stream().filter(obj -> !isProportionSet.contains(obj)).collect(Collectors.toSet());
        for (Object mark : isNotProportionSet) {
            if (PaySalaryAccountConstants.SALARYITEMMARK_ALL.equals(mark)) {
                errMsg.add(ResManager.loadKDString("薪酬实发项目仅设置了指定金额发放，请为剩余款项设置指定比例发放（比例和100%）。",
                    "PaySettingRateValidator_0", "swc-hsas-opplugin", new Object[0]));
            } else if (PaySalaryAccountConstants.SALARYITEMMARK_OTHER.equals(mark)) {
                errMsg.add(ResManager.loadKDString("“其他”项仅设置了指定金额发放，请为剩余款项设置指定比例发放，比例和100%。",
                    "PaySettingRateValidator_1", "swc-hsas-opplugin", new Object[0]));
            } else {
                // Keys that are not the two marks came from targeted rows, so they are converted
                // back to Long through their string form to find the item name. A missing name is
                // shown as an empty string.
                String salaryItemName = salaryItemIdMapName.get(Long.valueOf(String.valueOf(mark)));
                // The doubled %% in the pattern becomes a literal % after String.format.
                errMsg.add(String.format(Locale.ROOT, ResManager.loadKDString("薪酬项目“%s”仅设置了指定金额发放，请为剩余款项设置指定比例发放（比例和100%%)。",
                    "PaySettingRateValidator_2", "swc-hsas-opplugin", new Object[0]),
                    SWCStringUtils.isEmpty(salaryItemName) ? "" : salaryItemName));
            }
        }

        // 百分比发放的薪酬实发项目满足和为100%
        for (Map.Entry<Object, BigDecimal> entry : payRateMap.entrySet()) {
            // 实发项目id
            Object mark = entry.getKey();
            // 该实发项目对应的百分比
            BigDecimal payRate = entry.getValue();
            // compareTo ignores scale, so a total of 60 + 40.00 = 100.00 counts as equal to 100.
            BigDecimal hundred = new BigDecimal(100);
            if (hundred.compareTo(payRate) == 0) {
                continue;
            }
            if (PaySalaryAccountConstants.SALARYITEMMARK_ALL.equals(mark)) {
                errMsg.add(ResManager.loadKDString("“薪酬项目”的发放比例需要等于100%，请修改。", "PaySettingRateValidator_3",
                    "swc-hsas-opplugin", new Object[0]));
            } else if (PaySalaryAccountConstants.SALARYITEMMARK_OTHER.equals(mark)) {
                errMsg.add(ResManager.loadKDString("“其他”项的发放比例需要等于100%，请修改。", "PaySettingRateValidator_4",
                    "swc-hsas-opplugin", new Object[0]));
            } else {
                String salaryItemName = salaryItemIdMapName.get(Long.valueOf(String.valueOf(mark)));
                errMsg.add(String.format(Locale.ROOT, ResManager.loadKDString("薪酬项目“%s”的发放比例不等于100%%，请修订。",
                    "PaySettingRateValidator_5", "swc-hsas-opplugin", new Object[0]),
                    SWCStringUtils.isEmpty(salaryItemName) ? "" : salaryItemName));
            }
        }

        // Stops the chain at the first validator that reports errors.
        if (errMsg.isEmpty() && this.getNextValidator() != null) {
            return this.getNextValidator().validator(paySetting);
        }
        return errMsg;
    }
}
