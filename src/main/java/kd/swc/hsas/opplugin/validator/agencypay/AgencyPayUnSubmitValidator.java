/*
 * Decides whether agency-pay bills may be withdrawn, in two stages. First veriStatus screens each
 * bill by auditstatus, and the bills that pass are collected as id strings in billIds and
 * idEntityMap. The passing ids are then sent in one call to AgencyPayMService.checkUnSubmitCas.
 * Each id in the returned failBills gets the cashier-payment error on its entity. Bills rejected
 * in the first stage never reach the second, so a bill gets at most one error from each stage.
 */
package kd.swc.hsas.opplugin.validator.agencypay;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.agencypay.AgencyPayMService;
import kd.swc.hsas.business.agencypay.bean.CancelPayResult;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Description: 代发单的撤销校验器
 */
public class AgencyPayUnSubmitValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(AgencyPayUnSubmitValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if (dataEntities == null) {
            return;
        }
        List<String> billIds = new ArrayList<>(dataEntities.length);
        // Maps the bill id string back to its entity so failBills can be matched; 16 is only an
        // initial capacity hint and the map grows past it.
        Map<String, ExtendedDataEntity> idEntityMap = Maps.newHashMapWithExpectedSize(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyObj = dataEntity.getDataEntity();
            String billStatus = dyObj.getString("auditstatus");
            String errMsg = veriStatus(billStatus);
            if (SWCStringUtils.isEmpty(errMsg)) {
                String id = dyObj.getString("id");
                billIds.add(id);
                idEntityMap.put(id, dataEntity);
            } else {
                addFatalErrorMessage(dataEntity, errMsg);
            }
        }
        // If every bill failed the status screen, the remote check is skipped.
        if (billIds.isEmpty()) {
            return;
        }
        // 未撤销的单据去财务侧反扫是否可以撤销
        CancelPayResult casResult = AgencyPayMService.checkUnSubmitCas(billIds);
        // A null result, or a result without failBills, adds no further errors.
        if (casResult != null) {
            logger.info("casResult {}", casResult);
            List<String> failBills = casResult.getFailBills();
            if (failBills == null) {
                return;
            }
            failBills.forEach(id -> {
                ExtendedDataEntity entity = idEntityMap.get(id);
                // Ids in failBills that were not sent, and so are not in the map, are ignored.
                if (entity != null) {
                    addFatalErrorMessage(entity, getCasFailContent());
                }
            });
        }
    }

    /**
     * The same localized text is used for every bill that the finance side refuses.
     */
    private String getCasFailContent() {
        return ResManager.loadKDString("代发单已进入出纳付款流程，无法撤销。", "AgencyPayUnSubmitValidator_3",
                "swc-hsas-opplugin", new Object[0]);
    }

    /**
     * The reverse of the submit check: "B" passes, "A", "J" and "K" return a message, and any
     * other code passes.
     */
    private String veriStatus(String billStatus) {
        String msg;
        if (SWCStringUtils.equals(billStatus, "B")) {
            msg = null;
        } else if (SWCStringUtils.equals(billStatus, "A")) {
            msg = ResManager.loadKDString("代发单还未提交财务，无法操作撤销。", "AgencyPayUnSubmitValidator_0",
                    "swc-hsas-opplugin", new Object[0]);
        } else if (SWCStringUtils.equals(billStatus, "J")) {
            msg = ResManager.loadKDString("代发单已提交财务付款中，无法操作撤销。", "AgencyPayUnSubmitValidator_1",
                    "swc-hsas-opplugin", new Object[0]);
        } else if (SWCStringUtils.equals(billStatus, "K")) {
            msg = ResManager.loadKDString("撤销失败：代发单已提交，财务付款已完成。", "AgencyPayUnSubmitValidator_2",
                    "swc-hsas-opplugin", new Object[0]);
        } else {
            msg = null;
        }
        return msg;
    }
}
