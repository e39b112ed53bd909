/*
 * Checks, before a salary file operation goes ahead, that neither the file's person nor its
 * selected position assignment carries data status "-1" in the HR records. validate gathers the
 * person and depemp ids of every entity in one pass. Each helper then runs one batched query over
 * those ids and attaches messages per entity. Person failures use addErrorMessage, while position
 * failures use addFatalErrorMessage.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * @Description 薪资档案人员及任职状态的通用校验
 */
public class SalaryFileCommonValidator extends AbstractValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = getDataEntities();
        //获取人员HR Id用于数据校验
        ArrayList<Long> personIdList = new ArrayList<>();
        // Both lists follow the order of dataEntities, but the helpers only use them as IN
        // filters, so repeated ids just repeat values in the query.
        List<Long> depempIdList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            personIdList.add(dataEntity.getDataEntity().getLong("person.id"));
            depempIdList.add(dataEntity.getDataEntity().getLong("depemp.id"));
        }
        //数据校验 校验人员HR档案状态是否有变化
        validatePersonHr(dataEntities, personIdList);
        //数据校验 校验所选择的业务编码的任职信息是否已被废弃
        validateEmpPosOrg(dataEntities, depempIdList);

    }

    /**
     * 数据校验 校验人员HR档案状态是否有变化
     */
    private void validatePersonHr(ExtendedDataEntity[] dataEntities, List<Long> personIdList) {
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_personhr");
        QFilter idFilter = new QFilter("id", "in", personIdList);
        // Only records whose datastatus is "-1" come back, so the resulting set holds exactly the
        // persons to reject; an empty result raises no messages.
        idFilter.and("datastatus", "=", "-1");
        DynamicObject[] personObjs = personHelper.query(new QFilter[]{idFilter});
        Set<Long> abandonPersonIds = Arrays.stream(personObjs).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        String msg = ResManager
                .loadKDString("{0}（{1}）：入职已被撤销，不允许{2}档案。", "SalaryFileCommonValidator_0", "swc-hsas-opplugin",
                        new Object[0]);
        // The operation name fills placeholder {2}, with the person's name and number as {0} and
        // {1}, so the message names the action that is blocked.
        String opName = getOperationName();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject fileDy = dataEntity.getDataEntity();
            Long personId = fileDy.getLong("person.id");
            if (abandonPersonIds.contains(personId)) {
                this.addErrorMessage(dataEntity, MessageFormat
                        .format(msg, fileDy.getString("person.name"), fileDy.getString("person.number"), opName));
            }
        }
    }

    /**
     * 数据校验 校验所选择的业务编码的任职信息是否已被废弃
     */
    private void validateEmpPosOrg(ExtendedDataEntity[] dataEntities, List<Long> depEmpIds) {
        SWCDataServiceHelper empPosOrgRelHr = new SWCDataServiceHelper("hsas_empposorgrelhr");
        QFilter depEmpIdFilter = new QFilter("depemp.id", "in", depEmpIds);
        // Limits the query to current history versions, so an older version's status cannot decide
        // the outcome.
        BaseDataHisHelper.addHisCurrFilter(depEmpIdFilter);
        DynamicObject[] empPosOrgs = empPosOrgRelHr.query("depemp.id, datastatus", new QFilter[]{depEmpIdFilter});
        Map<Long, String> empMap = Arrays.stream(empPosOrgs).collect(
                Collectors.toMap(dy -> dy.getLong("depemp.id"), dy -> dy.getString("datastatus"), (k1, k2) -> k1));
        String msg;
        // The import_save operation gets wording about the filled-in business code; every other
        // operation gets wording about the file's main position.
        if ("import_save".equals(getOperateKey())) {
            msg = ResManager.loadKDString("所填写的业务编码对应任职已废弃。", "SalaryFileCommonValidator_2", "swc-hsas-opplugin",
                    new Object[0]);
        } else {
            msg = ResManager.loadKDString("档案主要岗位已废弃，请调整。", "SalaryFileCommonValidator_1", "swc-hsas-opplugin",
                    new Object[0]);
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject salaryFile = dataEntity.getDataEntity();
            // A depemp id with no current record maps to null, which fails the "-1" comparison, so
            // that file passes this check.
            if ("-1".equals(empMap.get(salaryFile.getLong("depemp.id")))) {
                this.addFatalErrorMessage(dataEntity, msg);
            }
        }
    }
}
