/*
 * Checks each row of a pay setting's "entryentity" whose payment way is "1" and reports, by
 * 1-based row number, any pay amount with more decimal places than its currency's amtprecision
 * allows. When no row fails, the next validator in the chain runs on the same pay setting and its
 * messages are returned instead.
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
 * 发放金额精度校验器
 */
public class PaySettingAmountAccuracyValidator extends PaySettingBaseValidator {
    @Override
    List<String> validator(DynamicObject paySetting) {
        DynamicObjectCollection paySettingEntryCol = paySetting.getDynamicObjectCollection("entryentity");
        List<String> errMsg = new ArrayList<>(10);
        for (int index = 0; index < paySettingEntryCol.size(); index++) {
            DynamicObject entryData = paySettingEntryCol.get(index);
            String paymentWay = entryData.getString("paymentway");
            if (SWCStringUtils.equals("1", paymentWay)) {
                String currencyName = entryData.getString("currency.name");
                BigDecimal payAmount = entryData.getBigDecimal("payamount");
                // stripTrailingZeros drops padding zeros before the scale is measured. For
                // example, 12.500 counts as 1 decimal place and passes precision 2, while 12.345
                // counts as 3 and fails.
                int payAmountScale = payAmount.stripTrailingZeros().scale();
                int scale = entryData.getInt("currency.amtprecision");
                if (scale < payAmountScale) {
                    errMsg.add(MessageFormat.format(
                            ResManager.loadKDString(
                                    "“薪资发放设置”第{0}行：您输入的发放金额与{1}金额精度要求:“{2}位小数”不匹配,请调整。",
                                    "PaySettingAmountAccuracyValidator_0",
                                    "swc-hsas-opplugin", new Object[0]),
                            index + 1, currencyName, scale));
                }
            }
        }
        // Any error stops the chain here, so later validators only run when this check found
        // nothing.
        if (errMsg.isEmpty() && getNextValidator() != null) {
            return getNextValidator().validator(paySetting);
        }
        return errMsg;
    }
}
