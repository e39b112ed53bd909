/*
 * Validates salary calculation records before reverse approval and adds at most one localized
 * error per record, keyed by the salaryfilev.number file number. One batch query up front collects
 * the ids of records whose bank offer has been exported. Each record then goes through an ordered
 * chain of checks: stopped pay on-hold status, calc status other than direct approval, salary slip
 * releasing or released, then pay status checks that are skipped when pay status is PAYFAIL. The
 * query time and the total time are logged with the request trace id.
 */
package kd.swc.hsas.opplugin.validator.cal;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 算薪记录反审批校验器
 */
public class CalTableDisApproveValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(CalTableDisApproveValidator.class);
    /**
     * Every error message in this validator reads the file number through this path.
     */
    private static final String FILEVNUMBER = "salaryfilev.number";

    @Override
    public void validate() {

        // The same start time feeds both log lines, so the second one reports the total, including
        // the bank offer query.
        long startTime = System.currentTimeMillis();
        ExtendedDataEntity[] entities = this.getDataEntities();
        // Every record's id is sent, including records that a later check rejects, so the bank
        // offer lookup runs once for the batch rather than once per record.
        List<Long> calPersonIds = Arrays.stream(entities)
                .map(e -> e.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        HSASCalListService calService = new HSASCalListService();
        Set<Long> bankOfferExportedIds = calService.getBankOfferExportedIds(calPersonIds);
        log.info("{}反审批时校验器查询银行报盘耗时：{}", RequestContext.get().getTraceId(),
                System.currentTimeMillis() - startTime);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject dynamicObject = entity.getDataEntity();
            // 终止发放状态校验
            if (String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode())
                    .equals(dynamicObject.getString("onholdstatus"))) {
                String errorMsg = String.format(Locale.ROOT, ResManager
                    .loadKDString("编号为%s的档案：核算记录为终止发放状态，无法直接反审批。",
                        "CalTableDisApproveValidator_7", "swc-hsas-opplugin", new Object[0]),
                    dynamicObject.getString(FILEVNUMBER));
                this.addErrorMessage(entity, errorMsg);
                // A stop-pay record gets only this error, because continue skips every later
                // check.
                continue;
            }
            // 1.状态
            // 判断算薪记录是否非 直接审批
            if (!SWCStringUtils.equals(dynamicObject.getString("calstatus"),
                    String.valueOf(CalStateEnum.APPROVAL.getCode()))) {
                String errorMsg = String.format(Locale.ROOT, ResManager
                    .loadKDString("编号为%s的档案：核算记录的“核算状态”不为直接审批，无法直接反审批。",
                        "CalTableDisApproveValidator_4", "swc-hsas-opplugin", new Object[0]),
                    dynamicObject.getString(FILEVNUMBER));
                this.addErrorMessage(entity, errorMsg);
                // 判断算薪记录是否 正在 发放工资条
            } else if (SWCStringUtils.equals(
                    ReleaseStateEnum.RELEASEING.getCode(), dynamicObject.getString("salarystatus"))) {
                String errorMsg = String.format(Locale.ROOT,
                        ResManager.loadKDString("编号为%s的档案：核算记录正在进行工资条发布，无法直接反审批。",
                            "CalTableDisApproveValidator_8", "swc-hsas-opplugin", new Object[0]),
                        dynamicObject.getString(FILEVNUMBER));
                this.addErrorMessage(entity, errorMsg);
            } else if (SWCStringUtils.equals(ReleaseStateEnum.RELEASED.getCode(),
                    dynamicObject.getString("salarystatus"))) {
                String errorMsg = String.format(Locale.ROOT,
                        ResManager.loadKDString("编号为%s的档案：核算记录已发布工资条，无法直接反审批。",
                            "CalTableDisApproveValidator_9", "swc-hsas-opplugin", new Object[0]),
                        dynamicObject.getString(FILEVNUMBER));
                this.addErrorMessage(entity, errorMsg);
                // 付款状态是 付款失败 时不校验付款状态
            } else if (!SWCStringUtils.equals(dynamicObject.getString("paystatus"),
                    PayStateEnum.PAYFAIL.getCode())) {
                // 2.付款状态
                // 判断算薪记录生成的对应明细是否在付款中
                if (SWCStringUtils.equals(dynamicObject.getString("paystatus"),
                        PayStateEnum.PAYING.getCode())) {
                    String errorMsg = String.format(Locale.ROOT,
                            ResManager.loadKDString("编号为%s的档案：核算记录生成的对应明细已在付款中，无法直接反审批。",
                                "CalTableDisApproveValidator_0", "swc-hsas-opplugin", new Object[0]),
                            dynamicObject.getString(FILEVNUMBER));
                    this.addErrorMessage(entity, errorMsg);
                    // 判断算薪记录生成的对应明细是否已付款
                } else if (SWCStringUtils.equals(dynamicObject.getString("paystatus"),
                        PayStateEnum.PAID.getCode())) {
                    String errorMsg = String.format(Locale.ROOT,
                            ResManager.loadKDString("编号为%s的档案：核算记录生成的对应明细已付款，无法直接反审批。",
                                "CalTableDisApproveValidator_1", "swc-hsas-opplugin", new Object[0]),
                            dynamicObject.getString(FILEVNUMBER));
                    this.addErrorMessage(entity, errorMsg);
                    // 付款准备中：非放行状态或已导出银行报盘时不可反审批
                } else if (SWCStringUtils.equals(dynamicObject.getString("paystatus"),
                        PayStateEnum.PREPAREPAY.getCode())
                        && (!String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode())
                                .equals(dynamicObject.getString("onholdstatus"))
                                || bankOfferExportedIds.contains(dynamicObject.getLong("id")))) {
                    // 判断算薪记录生成的对应明细是否进入付款准备
                    String errorMsg = String.format(Locale.ROOT,
                            ResManager.loadKDString("编号为%s的档案：核算记录生成的对应明细已进入付款准备，无法直接反审批。",
                                "CalTableDisApproveValidator_5", "swc-hsas-opplugin", new Object[0]),
                            dynamicObject.getString(FILEVNUMBER));
                    this.addErrorMessage(entity, errorMsg);
                }
            }
        }
        // Logged once after every record has been checked, even when errors were added.
        log.info("{}反审批时校验器耗时：{}", RequestContext.get().getTraceId(),
                System.currentTimeMillis() - startTime);
    }
}
