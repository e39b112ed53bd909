/*
 * Validates the unapprove operation for approval bills. validate gathers the selected bill ids,
 * indexes each entity by id, and collects the distinct calculation-person ids from every bill's
 * calentryentity rows, so that the ids with exported bank offers are fetched once for the whole
 * batch. disapproveValidate then fetches the bills by id and rejects any bill whose status is not
 * "C". For each bill in "C" it loads the bill's calculation persons and stops at the first one
 * whose pay, payslip or on-hold status blocks the operation, so each bill gets at most one error.
 */
package kd.swc.hsas.opplugin.validator.approvebill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.approve.ApproveBillService;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

/**
 * @description <反审批操作的校验器>
 */
public class CalApproveDisapproveValidator extends AbstractValidator {

    public final Log logger = LogFactory.getLog(CalApproveDisapproveValidator.class);

    // 用于校验完成后再接入校验结果
    private Map<Long, ExtendedDataEntity> approveBillMap = new HashMap<>(16);


    @Override
    public void validate() {
        ExtendedDataEntity[] entities = this.getDataEntities();
        // 解析出审批单id
        List<Long> pkIdList = new ArrayList<>(10);
        List<Long> calPersonIds = new ArrayList<>(10);
        for (ExtendedDataEntity entry : entities) {
            // 获取审批单数据
            DynamicObject dataEntity = entry.getDataEntity();
            pkIdList.add(dataEntity.getLong("id"));
            approveBillMap.put(dataEntity.getLong("id"), entry);
            // 校验银行报盘是否已导出
            // 获取审批核算结果分录对应核算结果列表
            DynamicObjectCollection calEntryList = dataEntity.getDynamicObjectCollection("calentryentity");
            for (DynamicObject calEntry : calEntryList) {
                calPersonIds.add(calEntry.getLong("calpersonid"));
            }
        }
        // Distinct ids keep duplicates out of the query input when several bills share a
        // calculation person.
        List<Long> calPersonIdList = calPersonIds.stream().distinct().collect(Collectors.toList());
        logger.info("bankOfferExportedIds calPersonIds: {}", JSON.toJSONString(calPersonIdList));
        HSASCalListService calListService = new HSASCalListService();
        // Fetched once for all selected bills; disapproveValidate only tests membership in this
        // set.
        Set<Long> bankOfferExportedIds = calListService.getBankOfferExportedIds(calPersonIdList);
        logger.info("bankOfferExportedIds is: {}", JSON.toJSONString(bankOfferExportedIds));

        // 反审批操作属于可多选，数量属于不定值，所以都采用批量查询的方式
        disapproveValidate(pkIdList, bankOfferExportedIds);
    }

    /**
     * 描述 ：反审批校验：校验操作的数据有无不符合单据状态，若有则返回错误信息并阻断后续操作；<br>
     * 参数 ：[pkIdList, bankOfferExportedIds]<br>
     * 返回值 ：void<br>
     **/
    private void disapproveValidate(List<Long> pkIdList, Set<Long> bankOfferExportedIds) {
        // 获取数据库查询到的单据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebill");
        DynamicObject[] approveBillList = ApproveBillService.getApproveBillList(pkIdList, helper);


        // 遍历判断审批单状态
        for (DynamicObject approveBillDy : approveBillList) {
            // 获取审批单状态id，用于遍历判断
            String billStatus = approveBillDy.getString("billstatus");
            Long approveBillId = approveBillDy.getLong("id");

            // 遍历校验数据工资条状态
            DynamicObjectCollection approveBillEntry = approveBillDy.getDynamicObjectCollection("calentryentity");
            // These entries come from the fetched bill, not from the selected entity used in
            // validate.
            List<Long> calPersonIds = new ArrayList<>(10);
            approveBillEntry.forEach(approveBillEnt -> calPersonIds.add(approveBillEnt.getLong("calpersonid")));
            // Makes one lookup per bill, so the number of calls grows with the number of selected
            // bills.
            DynamicObject[] calPersonArr = ApproveBillService.getCalPersonList(calPersonIds);

            if ("C".equals(billStatus)) {
                // 反审批操作只有在审批通过时允许进行，不满足条件需要给出提示并阻断操作
                for (DynamicObject calPersonDy : calPersonArr) {
                    String payState = calPersonDy.getString("paystatus");
                    String salaryStatus = calPersonDy.getString("salarystatus");
                    Long calPersonId = calPersonDy.getLong("id");
                    String holdStatus = calPersonDy.getString("onholdstatus");
                    logger.info("disapproveValidate payState is: {}, salaryStatus is: {}, calPersonId is: {}, holdStatus is: {}",
                            payState, salaryStatus, calPersonId, holdStatus);
                    // A person with payState "0" and a salaryStatus other than "4", "8" and "3"
                    // blocks nothing and is skipped.
                    if ("0".equals(payState) && !"4".equals(salaryStatus) &&
                            !"8".equals(salaryStatus) && !"3".equals(salaryStatus)) {
                        continue;
                    }
                    // 支付/工资条状态不满足条件则阻断操作
                    if ("2".equals(payState) || "3".equals(payState) ||
                            "4".equals(payState) && !String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()).equals(holdStatus) ||
                            "4".equals(salaryStatus) || "8".equals(salaryStatus) || "3".equals(salaryStatus)) {
                        String errorMsg = ResManager.loadKDString(
                                "反审批失败：存在发放状态和工资条状态不满足条件的薪资数据。（发放状态为“付款准备”或“付款中”或“已付款”；工资条状态为“回收中”或“发布中”或“已发布”）。",
                                "CalApproveDisapproveValidator_0",
                                "swc-hsas-opplugin");
                        addErrorMessage(approveBillMap.get(approveBillId), errorMsg);
                        // Stops scanning this bill's persons at the first blocking one, so a bill
                        // with several blocking persons shows this message only once.
                        break;
                    } else if ((
                            "2".equals(payState) || "3".equals(payState) ||
                                    "4".equals(payState) ||
                                    "4".equals(salaryStatus) || "8".equals(salaryStatus) || "3".equals(salaryStatus)
                    ) && String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()).equals(holdStatus)) {
                        // 银行报盘状态为“导出中”或“已导出”的档案不允许反审批
                        if (bankOfferExportedIds.contains(calPersonId)) {
                            String errorMsg = ResManager.loadKDString(
                                    "反审批失败：审批单中存在银行报盘状态为“导出中”、“已导出”的发放明细。",
                                    "CalApproveDisapproveValidator_3",
                                    "swc-hsas-opplugin");
                            addErrorMessage(approveBillMap.get(approveBillId), errorMsg);
                            break;
                        }
                    }
                }
            } else {
                // 反审批操作只有在审批通过时允许进行，不满足条件需要给出提示并阻断操作
                String errorMsg = ResManager.loadKDString(
                        "反审批失败：只能对审批状态为“审批通过”的审批单操作反审批。",
                        "CalApproveDisapproveValidator_1",
                        "swc-hsas-opplugin");
                addErrorMessage(approveBillMap.get(approveBillId), errorMsg);
            }
        }
    }
}
