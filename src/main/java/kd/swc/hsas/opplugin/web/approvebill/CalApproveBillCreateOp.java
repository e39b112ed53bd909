/*
 * Creates or extends an approval bill for selected calculation-person rows and links each row to
 * it through entry rows. beginOperationTransaction reads the option variables (template id, page
 * id, task id, org and payroll group), decides whether the template tracks pay details, and sorts
 * the rows into one of two id maps. createNewApproveBill then does four things in order: it totals
 * distinct employees and salary files, finds or creates the bill and saves it, batch-inserts entry
 * rows with SQL, and sets each person's calculation status. Afterwards, entries of persons whose
 * state was approval-not-passed get their audit status reset. A page cache keyed by the page id
 * holds the bill number per task string and the accumulated id sets, so repeated runs from one
 * page keep filling the same bill.
 */
package kd.swc.hsas.opplugin.web.approvebill;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hsas.business.approve.ApproveBillService;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.common.dto.ApproveBillAccountDTO;
import kd.swc.hsas.common.dto.NeedUpdateCalPersonDTO;
import kd.swc.hsas.common.enums.HSASErrInfoEnum;
import kd.swc.hsas.opplugin.validator.approvebill.CalApproveCreateBillValidator;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @description 计算表->审批单列表->为选中的核算人员新增审批单及分录
 */
public class CalApproveBillCreateOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(CalApproveBillCreateOp.class);

    /**
     * Adds the fields that later steps read from each row: calresultid becomes the entry's
     * calculation table id, calstatus picks rows for audit reset, and the employee and salary file
     * ids feed the bill totals.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("org.id");
        fieldKeys.add("org.name");
        fieldKeys.add("payrollgroup.name");
        fieldKeys.add("payrollgroup.name");
        fieldKeys.add("salaryfile.employee.id");
        fieldKeys.add("empnumber");
        fieldKeys.add("name");
        fieldKeys.add("salaryfile.id");
        fieldKeys.add("salaryfile.number");
        fieldKeys.add("salaryfile.status");
        fieldKeys.add("calstatus");
        fieldKeys.add("onholdstatus");
        fieldKeys.add("paystatus");
        // 计算结果表id，写入审批单分录
        fieldKeys.add("calresultid");
        // 历史
        fieldKeys.add("salaryfilev");

    }

    /**
     * Registers the validator that checks the selected rows for this operation.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new CalApproveCreateBillValidator());
    }

    /**
     * Sorts the selected rows into id maps, creates the bill and its entries, and only on success
     * resets the audit status of entries for rejected persons.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        OperateOption option = getOption();
        Map<String, String> variables = option.getVariables();
        // 获取审批单模板
        String approveBillTplId = variables.get("approveBillTplId");
        SWCDataServiceHelper apvSchemeHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
        // The template is loaded by the id passed in the option variables; the Boolean result is
        // unboxed later, in the branch below and in createNewApproveBill.
        Boolean isPayDetail = ApproveBillService.isPayDetail(apvSchemeHelper.loadSingle(approveBillTplId));
        DynamicObject[] dataEntities = args.getDataEntities();
        // Despite its name, this holds the id of every selected row; queryPayDetails maps a
        // calculation person id to its set of pay detail ids.
        Set<Long> unPayDetailCalPersonIds =
                Arrays.stream(dataEntities).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
        Map<Long, Set<Long>> payDetails = HSASCalApproveBillHelper.queryPayDetails(unPayDetailCalPersonIds);
        // 需要更新至计算表的人员id
        Map<Long, NeedUpdateCalPersonDTO> needUpdateCalPersonCalPayDetailMap = new HashMap<>(10);
        Map<Long, Long> needUpdateCalPersonMap = new HashMap<>(10);
        // 需要更新审批单分录状态的核算人员id
        List<Long> needUpdateApproveBillEntList = new ArrayList<>(10);
        NeedUpdateCalPersonDTO needUpdateCalPersonDTO = null;
        for (DynamicObject dynamicObject : dataEntities) {
            long id = dynamicObject.getLong("id");
            long calResultId = dynamicObject.getLong("calresultid");
            // The condition does not depend on the row, so every row lands in the same map. If the
            // template tracks details and any detail was found, each row maps to its result id
            // plus its detail set (possibly null). Otherwise each row maps to its result id alone.
            if (!CollectionUtils.isEmpty(payDetails) && isPayDetail) {
                Set<Long> payDetailIdSet = payDetails.get(id);
                needUpdateCalPersonDTO = new NeedUpdateCalPersonDTO(calResultId, payDetailIdSet);
                needUpdateCalPersonCalPayDetailMap.put(id, needUpdateCalPersonDTO);
            } else {
                needUpdateCalPersonMap.put(id, calResultId);
            }
            // Persons whose state is approval-not-passed are collected so that, after the new bill
            // is built, their entry rows have their audit status reset.
            String calstatus = dynamicObject.getString("calstatus");
            if (CalStateEnum.APPROVALED_NOT_PASS.getCode().equals(calstatus)) {
                // 审核不通过, 审批单分录的审核状态重置为0
                needUpdateApproveBillEntList.add(id);
            }
        }
        // 确定审批单信息
        String pageId = variables.get("pageid");
        // The cache is scoped to the page id, so every run started from the same page sees the
        // same bill number and id sets.
        ISWCAppCache appCache = SWCAppCache.get(pageId);
        try {
            // 创建新的审批单
            createNewApproveBill(dataEntities, appCache, needUpdateCalPersonCalPayDetailMap, needUpdateCalPersonMap, isPayDetail);
        } catch (Exception exception) {
            // An error is treated as a validation failure if it is a KDException carrying the
            // common system error code, or if the code rule helper recognises it as a numbering
            // error.
            boolean isSystemError = exception instanceof KDException
                    && HRStringUtils.equals(HSASErrInfoEnum.COMMON_SYSTEM_ERROR.getErrCode(), ((KDException) exception).getErrorCode().getCode());
            // 区分服务层校验的异常和其他异常
            boolean isInValid = isSystemError || ( CodeRuleHelper.getCodeRuleExceptionInfo(exception) != null);
            // For a validation failure, every row gets the same error message, the operation is
            // marked failed, and the entity array is emptied so nothing further is processed. The
            // method also returns before the audit reset. Any other exception is rethrown so the
            // transaction fails.
            if (isInValid) {
                //将校验异常填充至服务层
                for (DynamicObject dataEntity : dataEntities) {
                    getOperationResult().addErrorInfo(buildErrMessage(dataEntity, (KDException) exception));
                }
                getOperationResult().setShowMessage(true);
                getOperationResult().setSuccess(false);
                args.setDataEntities(new DynamicObject[0]);
                return;
            }
            throw exception;
        }
        // Runs only after the bill and entries were written without error.
        updateApproveBillEntState(needUpdateApproveBillEntList);
    }

    /**
     * @description 更新审批单分录
     * @param needUpdateApproveBillEntList
     */
    private void updateApproveBillEntState(List<Long> needUpdateApproveBillEntList) {
        // Returning early avoids building "in ()", which is not valid SQL.
        if (needUpdateApproveBillEntList.isEmpty()) {
            return;
        }
        // Entries are matched by calculation person id only, so this resets that person's entries
        // in every bill, not just the new one.
        StringBuilder stateSql = new StringBuilder("update t_hsas_approvebillent set fauditstatus = '0' where fcalpersonid in (");
        Object[] entryIds = needUpdateApproveBillEntList.toArray();
        // Builds one placeholder per id, e.g. three ids give "(?,?,?)", and binds the ids as
        // parameters.
        for (int i = 0; i < entryIds.length; i++) {
            stateSql.append('?');
            if (i + 1 < entryIds.length) {
                stateSql.append(',');
            }
        }
        stateSql.append(')');
        SWCDbUtil.update(SWCConstants.SWC_ROUETE, stateSql.toString(), entryIds);
    }

    /**
     * @description 更新核算人员的计算状态
     * @param calPersonIdList
     */
    private void updateCalPersonState(Set<Long> calPersonIdList) {
        // Same early return and placeholder pattern as the audit reset; here the status of the
        // calculation-person rows is set to '11'.
        if (calPersonIdList.isEmpty()) {
            return;
        }
        // 根据id，更新计算表状态
        StringBuilder stateSql = new StringBuilder("update t_hsas_calperson_s set fcalstatus = '11' where fid in (");
        Object[] entryIds = calPersonIdList.toArray();
        for (int i = 0; i < entryIds.length; i++) {
            stateSql.append('?');
            if (i + 1 < entryIds.length) {
                stateSql.append(',');
            }
        }
        stateSql.append(')');
        SWCDbUtil.update(SWCConstants.SWC_ROUETE, stateSql.toString(), entryIds);
    }
    /**
     * Must run in this order: the bill is saved first so its id exists, entries are then inserted
     * under that id, then person status is updated, and finally pay details are linked when the
     * template tracks them.
     */
    protected void createNewApproveBill(DynamicObject[] dataEntities, ISWCAppCache appCache, Map<Long, NeedUpdateCalPersonDTO> needUpdateCalPersonCalPayDetailMap,
                                        Map<Long, Long> needUpdateCalPersonMap, Boolean isPayDetail) {
        Set<Long> calPersonIdList = new HashSet<>(16);
        // Takes the keys of whichever map was filled. The set stays empty if both maps are empty,
        // which happens when no rows were passed.
        if (!CollectionUtils.isEmpty(needUpdateCalPersonCalPayDetailMap) && CollectionUtils.isEmpty(needUpdateCalPersonMap)) {
            calPersonIdList = needUpdateCalPersonCalPayDetailMap.keySet();
        } else if (!CollectionUtils.isEmpty(needUpdateCalPersonMap) && CollectionUtils.isEmpty(needUpdateCalPersonCalPayDetailMap)) {
            calPersonIdList = needUpdateCalPersonMap.keySet();
        }
        Map<String, Integer> personNumAndFileNum = getPersonNumAndFileNum(dataEntities, appCache);
        // 计算任务id
        Map<String, String> variables = this.getOption().getVariables();
        String calTaskIdStr = variables.get("taskId");
        // 查询计算结果表的账套信息
        Set<Long> calTableIds = Arrays.stream(dataEntities).map(calPersonDy -> calPersonDy.getLong("calresultid")).collect(Collectors.toSet());
        ApproveBillAccountDTO approveBillAccountDTO = ApproveBillService.getItemInfoInCalTable(calTableIds);
        // 保存审批单
        Long approveBillId = generateApproveBill(appCache, calTaskIdStr, personNumAndFileNum, approveBillAccountDTO);
        // The timing logs only measure and do not affect the result.
        long begin = System.currentTimeMillis();
        setCalApproveBillEntry(needUpdateCalPersonCalPayDetailMap, needUpdateCalPersonMap, approveBillId);
        log.info("inset ent cost :{}", System.currentTimeMillis() - begin);
        begin = System.currentTimeMillis();
        updateCalPersonState(calPersonIdList);
        log.info("update cal cost :{}", System.currentTimeMillis() - begin);
        begin = System.currentTimeMillis();
        log.info("save bill cost :{}", System.currentTimeMillis() - begin);
        begin = System.currentTimeMillis();
        // This also runs when the template tracks details but none were found; the ids then come
        // from the plain map.
        if (isPayDetail) {
            ApproveBillService.updatePayDetail(approveBillId, new ArrayList<>(calPersonIdList));
        }
        log.info("update detail cost :{}", System.currentTimeMillis() - begin);
    }

    /**
     * @param appCache
     * @param calTaskIdStr
     * @param personNumAndFileNum
     * @param approveBillAccountDTO
     * @description 生成审批单并保存
     * @return java.lang.Long
     */
    private Long generateApproveBill(ISWCAppCache appCache, String calTaskIdStr, Map<String, Integer> personNumAndFileNum, ApproveBillAccountDTO approveBillAccountDTO) {
        // A cached number for this task string is reused. If the bill still exists, only its
        // totals are refreshed; since the totals are cumulative page counts, they replace rather
        // than add. If the bill is gone or nothing is cached, a new bill is built and its number
        // is cached.
        DynamicObject approveBillDy;
        // The key joins the raw task string and a suffix, e.g. task "101,102" gives
        // "101,102approveBillNo", so a different task list starts a different bill.
        String approveBillNo = appCache.get(calTaskIdStr + "approveBillNo", String.class);
        // 保存审批单
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebill");
        if (SWCStringUtils.isNotEmpty(approveBillNo)) {
            approveBillDy = helper.queryOne("totalpersonnum,totalsalaryfilenum", new QFilter[]{new QFilter("billno", "=", approveBillNo)});
            if (approveBillDy == null) {
                approveBillDy = helper.generateEmptyDynamicObject();
                setBillData(approveBillDy, personNumAndFileNum);
                approveBillNo = approveBillDy.getString("billno");
                appCache.put(calTaskIdStr + "approveBillNo", approveBillNo);
            } else {
                approveBillDy.set("totalpersonnum", personNumAndFileNum.get("personIdNum"));
                approveBillDy.set("totalsalaryfilenum", personNumAndFileNum.get("totalSalaryFileNum"));
            }
        } else {
            approveBillDy = helper.generateEmptyDynamicObject();
            setBillData(approveBillDy, personNumAndFileNum);
            approveBillNo = approveBillDy.getString("billno");
            appCache.put(calTaskIdStr + "approveBillNo", approveBillNo);
        }
        // 设置审批单id
        approveBillAccountDTO.setApproveBillId(approveBillDy.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{approveBillDy});
        // 更新审批单分录关联的计算表页面账套表id
        ApproveBillService.updateItemAccountDy(approveBillAccountDTO);
        // This id becomes the FID of every entry row inserted afterwards.
        return approveBillDy.getLong("id");
    }

    /**
     * @description 保存分录数据
     * @param needUpdateCalPersonCalPayDetailMap： 存在变动明细
     * @param needUpdateCalPersonMap 不存在变动明细的
     * @param fId
     */
    private void setCalApproveBillEntry(Map<Long, NeedUpdateCalPersonDTO> needUpdateCalPersonCalPayDetailMap,
                                        Map<Long, Long> needUpdateCalPersonMap, Long fId) {
        // Uses the same either-or choice as createNewApproveBill. Rows carrying pay details can
        // yield several entries per person, while plain rows yield exactly one.
        if (!CollectionUtils.isEmpty(needUpdateCalPersonCalPayDetailMap) && CollectionUtils.isEmpty(needUpdateCalPersonMap)) {
            SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, getInsertFieldSql(),
                    getInsertPayDetailFieldParam(needUpdateCalPersonCalPayDetailMap, fId));
        } else if (!CollectionUtils.isEmpty(needUpdateCalPersonMap) && CollectionUtils.isEmpty(needUpdateCalPersonCalPayDetailMap)) {
            SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, getInsertFieldSql(),
                    getInsertFieldParam(needUpdateCalPersonMap, fId));
        }
    }

    /**
     * @param dataEntities
     * @param appCache
     * @description 统计审批单的人员数和薪资档案数
     * @return java.util.Map
     */
    private Map<String, Integer> getPersonNumAndFileNum(DynamicObject[] dataEntities, ISWCAppCache appCache) {
        // These cache keys are page-wide, not per task. Each run adds its rows' employee and
        // salary file ids to the stored sets and writes them back.
        Set<Long> personIdSet = appCache.get("approvePersonSet", HashSet.class);
        if (personIdSet == null) {
            personIdSet = new HashSet<>(16);
        }
        Set<Long> salaryFileIdSet = appCache.get("approveFileSet", HashSet.class);
        if (salaryFileIdSet == null) {
            salaryFileIdSet = new HashSet<>(16);
        }
        Map<String, Integer> personNumMap = new HashMap<>();
        for (DynamicObject dynamicObject : dataEntities) {
            personIdSet.add(dynamicObject.getLong("salaryfile.employee.id"));
            salaryFileIdSet.add(dynamicObject.getLong("salaryfile.id"));
        }
        appCache.put("approvePersonSet", personIdSet);
        appCache.put("approveFileSet", salaryFileIdSet);
        // Counts are distinct totals across all runs on the page. For example, employees {1,2}
        // then {2,3} give a personIdNum of 3.
        personNumMap.put("personIdNum", personIdSet.size());
        personNumMap.put("totalSalaryFileNum", salaryFileIdSet.size());
        return personNumMap;
    }

    /**
     * Fills a new bill from the option variables. The id comes from the table's id generator, the
     * number from the code rule of the org, the name from the org name and the current date, and
     * creator and modifier from the current user; both status fields start at "A".
     */
    private void setBillData(DynamicObject approveBillDy, Map<String, Integer> personNumAndFileNum) {
        // 设置其他信息
        OperateOption option = getOption();
        Map<String, String> variables = option.getVariables();
        String approveBillTplId = variables.get("approveBillTplId");
        String approveBillTplHisId = variables.get("approveBillTplHisId");
        String orgIdStr = variables.get("orgId");
        String payrollgroupIdStr = variables.get("payrollgroupId");
        String orgName = variables.get("orgName");
        String calTaskIdStr = variables.get("taskId");
        // 依据计算任务设置审批单的字段
        HSASCalApproveBillHelper.setCalTasks(approveBillDy, calTaskIdStr);
        // 薪资组合
        String payRollGroupStr = variables.get("payrollgroupid");
        HSASCalApproveBillHelper.setPayRollGroups(approveBillDy, payRollGroupStr);
        Integer personNum = personNumAndFileNum.get("personIdNum");
        Integer totalSalaryFileNum = personNumAndFileNum.get("totalSalaryFileNum");
        // Code rule failures raised here are among those the transaction method may classify as
        // validation errors.
        String billNo = CodeRuleHelper.getNumber(approveBillDy, orgIdStr);
        Date nowDate = new Date();
        long userId = RequestContext.get().getCurrUserId();
        long fId = DB.genLongId("t_hsas_approvebill");
        HSASCalApproveBillHelper calApproveHelper = new HSASCalApproveBillHelper();
        String billName = calApproveHelper.createDefaultBillName(orgName, nowDate);
        approveBillDy.set("id", fId);
        approveBillDy.set("billno", billNo);
        approveBillDy.set("billname", billName);
        approveBillDy.set("org", orgIdStr);
        // 当计算任务为多个的时候，薪资组合为空
        if (calTaskIdStr.split(",").length < 2) {
            approveBillDy.set("payrollgroup", payrollgroupIdStr);
        }
        approveBillDy.set("creator", userId);
        approveBillDy.set("modifier", userId);
        approveBillDy.set("createtime", nowDate);
        approveBillDy.set("modifytime", nowDate);
        approveBillDy.set("approvebilltpl", approveBillTplId);
        approveBillDy.set("approvebilltplv", approveBillTplHisId);
        approveBillDy.set("totalpersonnum", personNum);
        approveBillDy.set("totalsalaryfilenum", totalSalaryFileNum);
        approveBillDy.set("billstatus", "A");
        approveBillDy.set("auditstatus", "A");
        // 计算任务set审批单主发档信息
        String[] caltaskIds = calTaskIdStr.split(",");
        // Each task id is parsed with Long.valueOf, so a non-numeric element throws
        // NumberFormatException.
        List<Long> calTaskIdList = Arrays.stream(caltaskIds).map(Long::valueOf).collect(Collectors.toList());
        calApproveHelper.afterSetBillData(approveBillDy, calTaskIdList);
    }

    /**
     * The column order matches the parameter arrays: entry id, bill id, sequence, audit status,
     * calculation table id, pay detail id, calculation person id.
     */
    private String getInsertFieldSql() {
        StringBuilder sb = new StringBuilder();
        sb.append(" INSERT INTO ").append("T_HSAS_APPROVEBILLENT").append(" (FENTRYID,FID,FSEQ,FAUDITSTATUS,")
                .append("FCALTABLEID,FPAYDETAILID,FCALPERSONID ) ")
                .append(" VALUES ").append(" (?,?,?,?,?,?,?) ");
        return sb.toString();
    }


    /**
     * Builds one parameter row per pay detail of each person, or one row with detail 0 when a
     * person's detail set is null.
     */
    private List<Object[]> getInsertPayDetailFieldParam(Map<Long, NeedUpdateCalPersonDTO> needUpdateCalPersonCalPayDetailMap, Long fId) {
        // Counts the rows the bill already has. The rows of this batch get the sequences that
        // follow that count.
        String sqlCount = "select count(a.fentryid) from t_hsas_approvebillent a where FID = " + fId;
        Integer num = DB.query(SWCConstants.SWC_ROUETE, sqlCount, new Object[0], new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws Exception {
                Integer num = 0;
                while (rs.next()) {
                    num = rs.getInt(1);
                }
                return num;
            }
        });
        // The initial capacity is only a hint; the real row count is computed next.
        List<Object[]> params = new ArrayList<>(needUpdateCalPersonCalPayDetailMap.size());
        // 总申请的分录id数量
        int size = 0;
        Iterator<Map.Entry<Long, NeedUpdateCalPersonDTO>> iterator = needUpdateCalPersonCalPayDetailMap.entrySet().iterator();
        // Sizes the id batch. For example, person A with 2 details and person B with a null set
        // need 3 ids.
        while (iterator.hasNext()) {
            Map.Entry<Long, NeedUpdateCalPersonDTO> next = iterator.next();
            NeedUpdateCalPersonDTO value = next.getValue();
            if (value.getPayDetailIdSet() != null) {
                size += value.getPayDetailIdSet().size();
            } else {
                size++;
            }
        }
        // All entry ids are fetched in one call and consumed in order through index.
        long[] ids = DB.genLongIds("t_hsas_approvebillent", size);
        int index = 0;
        for (Map.Entry<Long, NeedUpdateCalPersonDTO> calPersonCalTableEntry : needUpdateCalPersonCalPayDetailMap.entrySet()) {
            NeedUpdateCalPersonDTO needUpdateCalPersonDTO = calPersonCalTableEntry.getValue();
            if (needUpdateCalPersonDTO != null) {
                Set<Long> detailIdSet = needUpdateCalPersonDTO.getPayDetailIdSet();
                if (detailIdSet != null) {
                    for (Long detailId : detailIdSet) {
                        // The sequence continues from the existing count: if the bill already has
                        // 5 entries, the new rows get 6, 7 and 8. The audit status is a single
                        // space character.
                        Object[] param = {ids[index], fId, ++num, ' ', needUpdateCalPersonDTO.getCalResultId(), detailId, calPersonCalTableEntry.getKey()};
                        index++;
                        params.add(param);
                    }
                } else {
                    // A pay detail id of 0 marks an entry with no pay detail.
                    Object[] param = {ids[index], fId, ++num, ' ', needUpdateCalPersonDTO.getCalResultId(), 0L, calPersonCalTableEntry.getKey()};
                    index++;
                    params.add(param);
                }
            }
        }
        return params;
    }

    /**
     * Builds exactly one parameter row per calculation person, with pay detail 0 and the mapped
     * result id as the calculation table id.
     */
    private List<Object[]> getInsertFieldParam(Map<Long, Long> needUpdateCalPersonMap, Long fId) {
        // Counting the bill's existing entries lets the sequences append to earlier runs, e.g. 5
        // existing entries lead to new rows numbered 6, 7 and so on.
        String sqlCount = "select count(a.fentryid) from t_hsas_approvebillent a where FID = " + fId;
        Integer num = DB.query(SWCConstants.SWC_ROUETE, sqlCount, new Object[0], new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws Exception {
                Integer num = 0;
                while (rs.next()) {
                    num = rs.getInt(1);
                }
                return num;
            }
        });
        List<Object[]> params = new ArrayList<>(needUpdateCalPersonMap.size());
        // Exactly one generated id per map entry, since each person yields a single row.
        long[] ids = DB.genLongIds("t_hsas_approvebillent", needUpdateCalPersonMap.size());
        int index = 0;
        for (Map.Entry<Long, Long> calPersonCalTableEntry : needUpdateCalPersonMap.entrySet()) {
            Object[] param = {ids[index], fId, ++num, ' ', calPersonCalTableEntry.getValue(), 0L, calPersonCalTableEntry.getKey()};
            index++;
            params.add(param);
        }
        return params;
    }

    /**
     * 构造校验异常错误信息
     *
     * @param obj
     * @param exp
     * @return
     */
    private ValidationErrorInfo buildErrMessage(DynamicObject obj, KDException exp) {
        // Uses the exception's error-code message, the failing row's primary key and error level
        // Error, so the failure is reported against that row.
        ValidationErrorInfo validationErrorInfo = new ValidationErrorInfo();
        validationErrorInfo.setMessage(exp.getErrorCode().getMessage());
        validationErrorInfo.setPkValue(obj.getPkValue());
        validationErrorInfo.setErrorLevel(ErrorLevel.Error.toString());
        return validationErrorInfo;
    }
}
