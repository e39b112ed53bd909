/*
 * Audits salary files. Three validators check network control, common file rules and person
 * certification. At transaction end the linked persons' status is set to "C", person change
 * records are generated and person certification is recalculated. Afterwards a success message is
 * built from option variables: any stored certificate warning, or a plain message for a single
 * record, followed by any person-change failure message.
 */
package kd.swc.hsas.opplugin.web.file;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.swc.hsas.business.file.PersonCertCommonHelper;
import kd.swc.hsas.business.person.PersonHelper;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileServiceHelper;
import kd.swc.hsas.opplugin.validator.salaryfile.PersonCertValidator;
import kd.swc.hsas.opplugin.validator.salaryfile.SalaryFileCommonValidator;
import kd.swc.hsbp.opplugin.validator.SWCNetworkControlValidator;

import org.apache.commons.collections.MapUtils;

/**
 * 薪资档案审核
 **/
public class SalaryFileListAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("bsled");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SWCNetworkControlValidator());

        args.addValidator(new SalaryFileCommonValidator());

        args.addValidator(new PersonCertValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] selectedRows = args.getDataEntities();
        if (ArrayUtils.isEmpty(selectedRows)) {
            return;
        }
        // 更新人员状态
        Map<String, List<Long>> multiEntityPkIds = SWCSalaryFileServiceHelper
            .getSalaryFileMultiEntityPkIds(args);
        // Person status is updated only when the helper finds entity primary keys for this
        // operation.
        if (!multiEntityPkIds.isEmpty()) {
            PersonHelper.personListOperation(multiEntityPkIds, "status", "C");
        }
        // 生成人员异动
        Map<String, Object> result = SalaryFileServiceHelper.genPersonChangeForSalaryFile(Arrays.asList(selectedRows));
        // A failed generation does not stop the audit; its message is stored in the option so
        // afterExecuteOperationTransaction can append it.
        if (null != result && !MapUtils.getBoolean(result,"success")) {
            this.getOption().setVariableValue("showGenPersonChangeTip", MapUtils.getString(result,"message"));
        }

        //补全人员认证
        List<Long> pIds = Arrays.stream(selectedRows).map(dy -> {
            return dy.getLong("person.id");
        }).collect(Collectors.toList());
        // Certification is recalculated for every audited row, one person id per row, whether or
        // not person changes were generated.
        PersonCertCommonHelper.calPersonCertByPersonId(pIds);
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        String showWarningTip = this.getOption().getVariableValue("showWarningTip", null);
        String preMsg = ResManager.loadKDString("审核成功。", "SalaryFileList_22", "swc-hsas-formplugin", new Object[0]);
        if (showWarningTip != null) {
            // The certificate warning text and the "filecertwarn" suffix are appended to the
            // success message.
            this.getOperationResult().setMessage(preMsg + showWarningTip+"filecertwarn");
        } else if (args.getDataEntities().length == 1) {
            this.getOperationResult().setMessage(preMsg);
        }

        String showGenPersonChangeTip = this.getOption().getVariableValue("showGenPersonChangeTip", null);
        if (null != showGenPersonChangeTip) {
            String message = this.getOperationResult().getMessage();
            // The person-change failure message is appended to whichever message was set above.
            this.getOperationResult().setMessage(message + showGenPersonChangeTip);

        }
        // Message display is switched on in every case.
        this.getOperationResult().setShowMessage(true);
    }
}
