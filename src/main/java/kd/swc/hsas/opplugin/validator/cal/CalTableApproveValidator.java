/*
 * Checks calculation records before direct approval and adds a fatal error for each record that
 * may not proceed. Each record is tested in a fixed order. An archive status of E ends its checks.
 * Next comes a stop-pay hold status, checked in checkOnHoldStatus, which adds its own error. Only
 * then is the calculation state checked, and the audited state is the one state that passes. The
 * elapsed time of the whole pass is logged with the request trace id.
 */
package kd.swc.hsas.opplugin.validator.cal;

import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 核算记录审批操作校验
 *
 */
public class CalTableApproveValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(CalTableApproveValidator.class);

    @Override
    public void validate() {
        long startTime = System.currentTimeMillis();
        ExtendedDataEntity[] entities = this.getDataEntities();
        for (ExtendedDataEntity entity : entities) {
            DynamicObject data = entity.getDataEntity();
            // The file number is read through salaryfilev, while the status below is read through
            // salaryfile, so the two values come from different references.
            String salaryFileNumber = data.getString("salaryfilev.number");
            String salaryFileStatus = data.getString("salaryfile.status");
            // ①编号为[#档案编号#]的档案：该档案已废弃，无法直接审批 ，原因：无法操作已废弃人员
            if (SWCStringUtils.equals("E", salaryFileStatus)) {
                String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：该档案已废弃，无法直接审批。", "CalTableApproveValidator_5", "swc-hsas-opplugin"),
                        salaryFileNumber);
                addFatalErrorMessage(entity, errorMsg);
            } else {
                // ②编号为[#人员编号#]的档案：核算记录的“停缓发状态”为终止发放，无法进行直接审批操作。原因：不能操作终止发放人员
                if (!checkOnHoldStatus(entity)) {
                    String calState = data.getString("calstatus");
                    // Records in the audited state pass with no message. Every other state,
                    // including a null one, reaches the error branches.
                    if (!CalStateEnum.AUDIT.getCode().equals(calState)) {
                        String errorMsg = null;
                        // ③编号为[#档案编号#]的档案：该档案已审批，无法直接审批（核算状态为：已审批）
                        if (CalStateEnum.APPROVAL.getCode().equals(calState)) {
                            errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：核算记录已经审批，不能再直接审批。", "CalTableApproveValidator_1", "swc-hsas-opplugin"),
                                    salaryFileNumber);
                        } else if (CalStateEnum.WAIT_APPROVALED.getCode().equals(calState)
                                || CalStateEnum.APPROVALING.getCode().equals(calState)
                                || CalStateEnum.APPROVALED_NOT_PASS.getCode().equals(calState)
                                || CalStateEnum.APPROVALED.getCode().equals(calState)) {
                            // ④编号为[#档案编号#]的档案：核算记录的“核算状态”不为已审核，无法直接审批（核算状态为：待审批/审批中/审批不通过）
                            errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：核算记录的“核算状态”不为已审核，无法直接审批。", "CalTableApproveValidator_2", "swc-hsas-opplugin"),
                                    salaryFileNumber);
                        } else {
                            // ⑤编号为[#档案编号#]的档案：核算记录的“核算状态”不为已审核，无法直接审批（核算状态为：未计算/已计算）
                            errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：核算记录的“核算状态”不为已审核，无法直接审批。", "CalTableApproveValidator_2", "swc-hsas-opplugin"),
                                    salaryFileNumber);
                        }
                        addFatalErrorMessage(entity, errorMsg);
                    }
                }
            }
        }
        // The timing covers the full loop, measured from startTime, which is taken before the
        // first record.
        log.info("{}审批时校验器耗时：{}", RequestContext.get().getTraceId(), System.currentTimeMillis() - startTime);
    }

    /**
     * 校验停缓发状态是否为终止发放
     * True代表 拦截
     *
     * @param entity 数据
     * @return 校验结果
     */
    private boolean checkOnHoldStatus(ExtendedDataEntity entity) {
        DynamicObject data = entity.getDataEntity();
        String onHoldStatus = data.getString("onholdstatus");
        String salaryFileNumber = data.getString("salaryfilev.number");
        // The enum code is stringified to match the text read from onholdstatus. Any other value,
        // including null, returns false.
        if (String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(onHoldStatus)) {
            String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：核算记录的“停缓发状态”为终止发放，无法进行直接审批操作。", "CalTableApproveValidator_4", "swc-hsas-opplugin"), salaryFileNumber);
            addFatalErrorMessage(entity, errorMsg);
            return true;
        }
        return false;
    }
}
