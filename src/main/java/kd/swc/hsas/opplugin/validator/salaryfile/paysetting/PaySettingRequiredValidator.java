/*
 * Checks each pay setting row for required values. Each row gathers the labels of its missing
 * fields, and a row with any missing field adds one message that carries its 1-based row number. A
 * payment way of "0" needs a non-zero rate, "1" needs a non-zero amount, and the way and the mark
 * must both be filled. The next validator in the chain runs only when no row fails.
 */
package kd.swc.hsas.opplugin.validator.salaryfile.paysetting;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Description: 检查必录字段是否存在缺失
 */
public class PaySettingRequiredValidator extends PaySettingBaseValidator {
    @Override
    List<String> validator(DynamicObject paySetting) {

        DynamicObjectCollection paySettingEntryCol = paySetting.getDynamicObjectCollection("entryentity");
        List<String> errMsg = new ArrayList<>(10);
        List<String> fields;

        // 校验“发放比例”“薪酬实发项目”“发放方式”
        for (int index = 0; index < paySettingEntryCol.size(); index++) {
            // Reset for each row, so labels never carry over to the next row's message.
            fields = new ArrayList<>(10);
            DynamicObject entryData = paySettingEntryCol.get(index);
            String paymentWay = entryData.getString("paymentway");
            // If either the way or the mark is empty, the row gets one combined label rather than
            // two.
            if (SWCStringUtils.isEmpty(paymentWay) || SWCStringUtils.isEmpty(entryData.getString("salaryitemmark"))) {
                fields.add(ResManager.loadKDString("“发放方式”或“薪酬实发项目”", "PaySettingRequiredValidator_4",
                    "swc-hsas-opplugin", new Object[0]));
            }
            // 发放比例
            BigDecimal payRate = entryData.getBigDecimal("payrate").stripTrailingZeros();
            // 发放金额
            BigDecimal payAmount = entryData.getBigDecimal("payamount").stripTrailingZeros();

            // compareTo treats 0, 0.00 and other zero scales alike, so any zero rate counts as
            // missing.
            if ("0".equals(paymentWay) && (BigDecimal.ZERO.compareTo(payRate) == 0)) {
                fields.add(ResManager.loadKDString("“发放比例”", "PaySettingRequiredValidator_1", "swc-hsas-opplugin",
                    new Object[0]));
            }
            // A row with way "1" needs a non-zero amount; a row with any other way is not checked
            // for amount.
            if ("1".equals(paymentWay) && (BigDecimal.ZERO.compareTo(payAmount) == 0)) {
                fields.add(ResManager.loadKDString("“发放金额”", "PaySettingRequiredValidator_2", "swc-hsas-opplugin",
                    new Object[0]));
            }
            if (!fields.isEmpty()) {
                // Example: if the third row lacks both rate and way, the message shows row 3 and
                // the two labels joined with "、".
                errMsg.add(MessageFormat.format(
                    ResManager.loadKDString("“薪资发放设置”第{0}行：请选择{1}。", "PaySettingRequiredValidator_3", "swc-hsas-opplugin",
                        new Object[0]),
                    index + 1, String.join("、", fields)));
            }
        }

        // Later validators run only when every row passed.
        if (errMsg.isEmpty() && this.getNextValidator() != null) {
            return this.getNextValidator().validator(paySetting);
        }
        return errMsg;
    }
}
