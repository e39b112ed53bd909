/*
 * Validates imported salary-file setting rows before they are saved. Each row's linked salary file
 * must exist and must not be in status "E" or "B", and its description must stay within 255
 * characters. When the user lacks permission on all orgs, the file must also fall within the
 * user's permitted emp groups, orgs, countries and payroll groups. The platform calls initialize
 * first, which loads the permission sets and a salary-item map into fields. Subclasses can then
 * call verifyPermOrgs with a batch of rows; it reads those fields, adds fatal errors per row and
 * rebuilds three lookup collections from the batch.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.file.SalaryFilePermissionHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public abstract class AbstractSalaryFileImportSaveValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(AbstractSalaryFileImportSaveValidator.class);

    /**
     * Data type id used as the filter value when loading salaryItemMap.
     */
    protected static final Long MONEY_TYPE_ID = 1020L;
    protected static final int MAX_LENGTH = 13;
    /*** 年度统计类型 */
    protected static final String YEARTYPE = "0";
    /*** 计薪天数匹配统计类型 */
    protected static final String PAYTYPE = "1";
    /** 薪资档案实体标识 */
    protected static final String SALARYFILE = "salaryfile";
    protected static final String ENTRYENTITY = "entryentity";
    /*** 薪酬项目字段标识 */
    protected static final String SALARYITEM = "salaryitem";
    /*** 组织字段标识 */
    protected static final String ORGID = "org.id";
    /*** 人力接口组织字段标识 */
    protected static final String ADMINORGID = "adminorg.id";
    /*** 任职经历人员组字段标识 */
    protected static final String EMPGROUPID = "empgroup.id";

    protected static final String PAYROLLGROUPID = "payrollgroup.id";
    /** 备注字段*/
    protected static final String DESCRIPTION = "description";

    /**
     * Filled in initialize. If one of these three sets is null, verifyPermOrgs skips its check. If
     * it is empty, every row that reaches the check fails.
     */
    protected Set<Long> importPermissionEmpGroupIdList = new HashSet<>();
    protected Set<Long> payRollGroupIdsByPermissionIdList = new HashSet<>();
    protected Set<Long> countrySetByPermItemList = new HashSet<>();
    /**
     * When this is null, verifyPermOrgs rejects every row that has a linked salary file.
     */
    protected HasPermOrgResult hasPermOrgResult;
    /*** 算薪项目 */
    protected Map<String, DynamicObject> salaryItemMap;
    /** 档案薪资核算人员组id集合 */
    protected Set<Long> payrollGroupIdSet;
    /** 档案编码与薪资核算人员组id集合Map */
    protected Map<String, Long> payrollGroupIdMap;
    /** 人员id与档案编号*/
    protected Map<Long, String> fileNumberPersonIdMap;

    /**
     * Fills the shared permission fields and the item map once, before any rows are checked. The
     * emp group set is fetched for the current user id. The payroll group and country sets come
     * from helpers given only a permission item id.
     */
    @Override
    public void initialize() {
        salaryItemMap = initSalaryItemMap();
        // 获取当前用户数据权限
        hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", getEntityKey());
        long userId = RequestContext.get().getCurrUserId();
        importPermissionEmpGroupIdList = SWCPermissionServiceHelper.getEmpgrpSetByPermItem(userId, "/UHMBBGZQ65X",
        		"hsas_salaryfile", "4730fc9f000003ae");
        payRollGroupIdsByPermissionIdList = SalaryFilePermissionHelper.getPayRollGroupIdsByPermissionId("4715a0df000000ac");
        countrySetByPermItemList = SalaryFilePermissionHelper.getCountrySetByPermItem("4715a0df000000ac");
    }

    /**
     * Checks each row against the fields set in initialize and gathers lookup data. The three
     * collections are recreated on each call, so they describe only the current batch. A row that
     * fails several permission checks gets the same message once per failed check.
     */
    protected void verifyPermOrgs(ExtendedDataEntity[] dataEntities) {
        payrollGroupIdSet = new HashSet<Long>(16);
        payrollGroupIdMap = new HashMap<>(16);
        fileNumberPersonIdMap = new HashMap<>(16);
        // The result is only tested for null below. A null result rejects each row unless the user
        // has permission on all orgs.
        List<QFilter> resultFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_salaryfile", "4730fc9f000003ae");
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObject salaryFileDyObj = dataEntity.getDynamicObject(SALARYFILE);
            // A row without a salary file gets this single error and adds nothing to the
            // collections.
            if (salaryFileDyObj == null) {
                String errorMsg = ResManager.loadKDString("薪资档案不存在。", "AbstractSalaryFileImportSaveValidator_0", "swc-hsas-opplugin", new Object[0]);
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            } else {
                String salaryFileStatus = salaryFileDyObj.getString("status");
                String salaryFileNumber = salaryFileDyObj.getString("number");
                // The status errors do not end the row's processing. A row with status "E" or "B"
                // still goes through the permission checks and is still added to the collections.
                if ("E".equals(salaryFileStatus)) {
                    String errorMsg = ResManager.loadKDString("档案已废弃，无法导入薪资发放设置。", "AbstractSalaryFileImportSaveValidator_7", "swc-hsas-opplugin", new Object[0]);
                    this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                } else if ("B".equals(salaryFileStatus)) {
                    String errorMsg = ResManager.loadKDString("档案已提交，无法导入薪资发放设置。", "AbstractSalaryFileImportSaveValidator_8", "swc-hsas-opplugin", new Object[0]);
                    this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                }
                //人力核算组织
                long orgId = salaryFileDyObj.getLong(ORGID);
                //行政组织
                long adminorgId = salaryFileDyObj.getLong(ADMINORGID);
                //任职人员组
                long empGroupId = salaryFileDyObj.getLong(EMPGROUPID);
                //薪管国家
                long countryId = salaryFileDyObj.getLong("payrollregion.id");
                //薪管人员组
                Long payRollGroupId = salaryFileDyObj.getLong(PAYROLLGROUPID);
                if (hasPermOrgResult == null) {
                    String errorMsg = ResManager.loadKDString("当前用户无该薪资档案的权限，请确认后再导入。", "AbstractSalaryFileImportSaveValidator_2", "swc-hsas-opplugin", new Object[0]);
                    this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                    // Goes on to the next row, so every row gets this error and none is added to
                    // the three maps.
                    continue;
                }
                // With permission on all orgs, every check in this block is skipped, including the
                // emp group, country and payroll group checks.
                boolean isAllUser = hasPermOrgResult.hasAllOrgPerm();
                if (!isAllUser) {
                    if(resultFilter == null){
                        String errorMsg = ResManager.loadKDString("当前用户无该薪资档案的权限，请确认后再导入。", "AbstractSalaryFileImportSaveValidator_2", "swc-hsas-opplugin", new Object[0]);
                        this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                    }
                    if (importPermissionEmpGroupIdList != null && !importPermissionEmpGroupIdList.contains(empGroupId)) {
                        String errorMsg = ResManager.loadKDString("当前用户无该薪资档案的权限，请确认后再导入。", "AbstractSalaryFileImportSaveValidator_2", "swc-hsas-opplugin", new Object[0]);
                        this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                    }
                    List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
                    // A null org list is treated as empty, so the org check below then fails for
                    // every row.
                    if (hasPermOrgs == null){
                        hasPermOrgs = new ArrayList<>();
                    }
                    Set<Long> hasPermOrgSets = new HashSet<>(hasPermOrgs);
                    if (!hasPermOrgSets.contains(orgId)) {
                        String errorMsg = ResManager.loadKDString("当前用户无该薪资档案的权限，请确认后再导入。", "AbstractSalaryFileImportSaveValidator_2", "swc-hsas-opplugin", new Object[0]);
                        this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                    }
                    if (countrySetByPermItemList != null && !countrySetByPermItemList.contains(countryId)){
                        String errorMsg = ResManager.loadKDString("当前用户无该薪资档案的权限，请确认后再导入。", "AbstractSalaryFileImportSaveValidator_2", "swc-hsas-opplugin", new Object[0]);
                        this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                    }
                    if (payRollGroupIdsByPermissionIdList != null && !payRollGroupIdsByPermissionIdList.contains(payRollGroupId)){
                        String errorMsg = ResManager.loadKDString("当前用户无该薪资档案的权限，请确认后再导入。", "AbstractSalaryFileImportSaveValidator_2", "swc-hsas-opplugin", new Object[0]);
                        this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                    }
                }
                // The maps keep the last row seen for each key. If two rows carry person 7 with
                // files F1 and then F2, fileNumberPersonIdMap ends with 7 -> F2. A repeated file
                // number likewise keeps its latest payroll group id, while the set drops duplicate
                // ids.
                Long payrollgroupId = salaryFileDyObj.getLong(PAYROLLGROUPID);
                Long personId = salaryFileDyObj.getLong("person.id");
                payrollGroupIdSet.add(payrollgroupId);
                payrollGroupIdMap.put(salaryFileNumber,payrollgroupId);
                fileNumberPersonIdMap.put(personId,salaryFileNumber);
                String description = dataEntity.getString(DESCRIPTION);
                // The emptiness test also covers a null description. Length counts chars, so a
                // 255-character note passes and a 256-character one fails.
                if(SWCStringUtils.isNotEmpty(description) && description.length() > 255){
                    String errorMsg = ResManager.loadKDString("“备注”内容超过了255字符长度，请检查后重新填写。",
                    		"AbstractSalaryFileImportSaveValidator_3", "swc-hsas-opplugin", new Object[0]);
                    this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                }
            }
        }
    }

    /**
     * Loads salary items whose data type is MONEY_TYPE_ID and whose status is "C", keyed by item
     * number.
     */
    private Map<String, DynamicObject> initSalaryItemMap(){
        Map<String, DynamicObject> salaryItemResultMap = new HashMap<>();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        QFilter filter = new QFilter("datatype.id", "=", MONEY_TYPE_ID);
        filter.and("status", "=", "C");
        DynamicObject[] salaryItems = helper.query("number,ispayoutitem,isfixeditem,enable,status", new QFilter[]{filter});
        for(DynamicObject dynamicObject: salaryItems){
            String itemNumber = dynamicObject.getString("number");
            // Only the first item seen for a number is kept, and later duplicates are ignored.
            // This is the reverse of the last-wins maps in verifyPermOrgs.
            if(!salaryItemResultMap.containsKey(itemNumber)){
                salaryItemResultMap.put(itemNumber,dynamicObject);
            }
        }
        // Empty when no item matches the filter. Lookups by item number then find nothing.
        return salaryItemResultMap;
    }
}
