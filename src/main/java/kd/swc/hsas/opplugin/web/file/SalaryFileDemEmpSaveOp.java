/*
 * Saves salary files linked to employment records and then syncs each file's pay period into the
 * person's position-organization relations. Properties of the file, its employee, employment
 * record (depemp) and payroll group are loaded, SalaryFileDepEmpSaveValidator checks the input,
 * and "op" = "validate" cancels the transaction. At transaction end the entities are reduced to
 * one per boid, and saveOrgTeams sends one relation payload per file, merging in the stop-pay
 * flags passed through the "empIsEndWhenStopPay" option variable.
 */
package kd.swc.hsas.opplugin.web.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.salaryfile.SalaryFileEmpPosOrgRelHelper;
import kd.swc.hsas.opplugin.validator.salaryfile.SalaryFileDepEmpSaveValidator;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SalaryFileDemEmpSaveOp extends AbstractOperationServicePlugIn {
    private static final Log LOGGER = LogFactory.getLog(SalaryFileDemEmpSaveOp.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("employee.person");
        fieldKeys.add("person");
        fieldKeys.add("useorg");
        fieldKeys.add("employee");
        fieldKeys.add("empposinfo");
        fieldKeys.add("depemp");
        fieldKeys.add("depemp.startdate");
        fieldKeys.add("depemp.enddate");
        fieldKeys.add("depemp.employee");
        fieldKeys.add("payrollgroup");
        fieldKeys.add("payrollgroup.firstbsed");
        fieldKeys.add("boid");
        fieldKeys.add("bsed");
        fieldKeys.add("bsled");
        fieldKeys.add("status");
        fieldKeys.add("paystatus");
        fieldKeys.add("isupdatepayenddate");

    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // Registered in addition to whatever validators the base class has already added.
        args.getValidators().add(new SalaryFileDepEmpSaveValidator());
    }

    /**
     * 仅校验（op=validate）时取消操作
     * @param args
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args){
        String validate = operateOption.getVariables().get("op");
        if (SWCStringUtils.equals("validate",validate)) {
            args.setCancel(true);
        }
    }
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // There is nothing to sync when the operation produced no entities.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // Entities are keyed by boid and the merge function keeps the first one seen, so two
        // versions of the same file yield a single payload; the order of the resulting list
        // follows the map, not the input.
        List<DynamicObject> fileList = new ArrayList<>(Arrays.stream(dataEntities).collect(Collectors.toMap(dyc -> dyc.getString("boid"), dyc -> dyc, (k1, k2) -> k1)).values());

        saveOrgTeams(fileList);
    }
    private void saveOrgTeams(List<DynamicObject> fileList) {
        // 校验薪资档案更新终止发薪期：默认不需要更新，为0，。人员档案结束日期才需要更新，为1。
        // isUpdatePayEndData   status  决定是否需要将薪资档案信息更新到组织经历   值为：1、0
        RefObject<String> refObject = new RefObject<>();
        // Reads an optional JSON object that maps salary file id to "1" or "0"; when the variable
        // is absent the reference stays empty and the map starts out empty.
        this.getOption().tryGetVariableValue("empIsEndWhenStopPay", refObject);
        String empIsEndWhenStopPayJson = refObject.getValue();
        Map<String, String> empIsEndWhenStopPayMap = null;
        if (!SWCStringUtils.isEmpty(empIsEndWhenStopPayJson)) {
            try {
                empIsEndWhenStopPayMap = SWCJSONUtils.convertJSONObjectToMap(empIsEndWhenStopPayJson);
            } catch (Exception ex) {
                // Malformed JSON is only logged at info level; the map then falls back to empty
                // below instead of failing the save.
                LOGGER.info("parse json error. input ={}", empIsEndWhenStopPayJson, ex);
            }
        }
        if (empIsEndWhenStopPayMap == null) {
            empIsEndWhenStopPayMap = new HashMap<>(16);
        }
        for (DynamicObject dynamicObject : fileList) {
            // 当前元素的id
            long salaryFileId = dynamicObject.getLong("id");
            boolean isUpdatePayEndData = dynamicObject.getBoolean("isupdatepayenddate");
            String status = dynamicObject.getString("status");
            // Overwrites each file's entry: "1" only when the status is "C" (in any case) and
            // either the record asks to update the pay end date or the incoming flag was already
            // "1"; e.g. incoming "1", flag false and status "C" give "1", while status "A" gives
            // "0" whatever came in.
            empIsEndWhenStopPayMap.compute(String.valueOf(salaryFileId), (key, lastValue) -> {
                if ((isUpdatePayEndData || "1".equals(lastValue)) && "C".equalsIgnoreCase(status)) {
                    return "1";
                }
                return "0";
            });
        }

        // 组装保存入参
        List<Map<String, Object>> datas = new ArrayList<>(10);
        // 薪资档案BOID集合
        List<Long> salaryFileBoIds = fileList.stream().map(item -> item.getLong("boid")).collect(Collectors.toList());
        // 薪档记录id、主任职经历id映射关系   key：薪档记录id，Value：主任职集合
        Map<Long, Set<Long>> mainWorkRoleBySalaryFileIds = SalaryFileEmpPosOrgRelHelper.getMainWorkRoleBySalaryFileIds(salaryFileBoIds);
        for (DynamicObject dynamicObject : fileList) {
            String id = dynamicObject.getString("id");
            long boId = dynamicObject.getLong("boid");
            // 人员经历id
            DynamicObject depemp = dynamicObject.getDynamicObject("depemp");
            long workRoleId = depemp.getLong("id");
            // 薪档生效时间
            Date bsed = SalaryFileEmpPosOrgRelHelper.getDateDay(dynamicObject.getDate("bsed"));
            // 薪档失效时间
            Date bsled = dynamicObject.getDate("bsled") == null ? SalaryFileEmpPosOrgRelHelper.getMaxDate() : SalaryFileEmpPosOrgRelHelper.getDateDay(dynamicObject.getDate("bsled"));

            Map<String, Object> data = new HashMap<>(16);
            List<Map<String, Object>> workRoles = new ArrayList<>(10);
            Map<String, Object> workRole = new HashMap<>(16);

            workRole.put("workRole", depemp);
            workRole.put("workRoleId", workRoleId);
            // Marked "1" when this employment record's id is among the main work roles found for
            // the file's boid; a boid missing from the lookup counts as having no main roles.
            workRole.put("isMainWorkRole", mainWorkRoleBySalaryFileIds.getOrDefault(boId, Collections.emptySet()).contains(workRoleId) ? "1" : "0");
            workRole.put("payStartDate", bsed);
            workRole.put("salaryFileBsed", bsed);
            // Looks up the flag computed above by file id; a file with no entry defaults to "0".
            workRole.put("isStopPayEndDate", empIsEndWhenStopPayMap.getOrDefault(id, "0"));
            // An open-ended file (null bsled) sends the helper's maximum date as its pay end date.
            workRole.put("payEndDate", bsled);
            workRole.put("payStatus", dynamicObject.getString("paystatus"));
            workRoles.add(workRole);
            data.put("salaryFileId", boId);
            data.put("workRoles", workRoles);
            datas.add(data);
        }
        // All files go to the relation service in one call; a null result is treated as success.
        OperationResult tempOpResult = SalaryFileEmpPosOrgRelHelper.saveEmpPosOrgRel(datas);
        // 如果保存失败则解析错误信息，然后抛出异常
        if (tempOpResult != null && !tempOpResult.isSuccess()) {
            List<IOperateInfo> allErrorOrValidateInfo = tempOpResult.getAllErrorOrValidateInfo();
            // With no detailed error or validation infos, the result's overall message becomes the
            // exception text; otherwise every detail message is joined with the platform line
            // separator.
            if (CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
                throw new KDBizException(tempOpResult.getMessage());
            } else {
                throw new KDBizException(allErrorOrValidateInfo.stream().map(IOperateInfo::getMessage).collect(Collectors.joining(System.lineSeparator())));
            }
        }
    }
}
