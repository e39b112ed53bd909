/*
 * Validates imported personal bank-card rows in four steps: field lengths, then card-number format
 * together with duplicates inside the import, then the current user's permissions on each
 * employee's salary file, then clashes with cards already stored for the same employee. initialize
 * loads the permitted organisations and employee groups once. The format step fills the employee
 * id set and the employee-to-rows map that the permission and stored-card steps read, so it must
 * run before them. Every failure is added as a fatal error on the affected import row.
 */
package kd.swc.hsas.opplugin.validator.bankcardoperating;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 银行卡导入校验器
 */
public class BankCardImportValidator extends SWCDataBaseValidator {

    private static final String KEY_HRPI_PERBANKCARD = "hrpi_perbankcard";
    private static final String KEY_BANK_CARD_NUM = "bankcardnum";
    private static final String KEY_ACCOUNT_NAME = "accountname";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_ADMIN_ORG_ID = "adminorg.id";
    private static final String KEY_EMP_GROUP_ID = "empgroup.id";
    private static final String KEY_ORG_ID = "org.id";
    private static final String KEY_EMPLOYEE_ID = "employee.id";
    private static final String KEY_IS_DELETE = "isdelete";
    private static final String KEY_SWC_HSAS_OPPLUGIN = "swc-hsas-opplugin";
    private static final String KEY_BANK_CARD_IMPORT_VALIDATOR_0 = "BankCardImportValidator_0";
    private static final String KEY_BANK_CARD_IMPORT_VALIDATOR_1 = "BankCardImportValidator_1";
    private static final String KEY_BANK_CARD_IMPORT_VALIDATOR_2 = "BankCardImportValidator_2";
    private static final String KEY_BANK_CARD_IMPORT_VALIDATOR_3 = "BankCardImportValidator_3";
    private static final String KEY_BANK_CARD_IMPORT_VALIDATOR_4 = "BankCardImportValidator_4";
    private static final String KEY_BANK_CARD_IMPORT_VALIDATOR_5 = "BankCardImportValidator_5";

    private static Log logger = LogFactory.getLog(BankCardImportValidator.class);
    /**
     * Loaded in initialize; salaryFileValidate reads its all-organisations flag and its permitted
     * organisation list.
     */
    private HasPermOrgResult hasPermOrgResult;
    /**
     * Employee group ids the user may import for; a null value turns off the group check in
     * salaryFileValidate.
     */
    private Set<Long> importPermissionEmpGroupIdList = new HashSet<>();
    /**
     * Employee ids of all import rows, used as the "in" filter for both database queries.
     */
    private Set<Long> employeeIdSet = new HashSet<>(16);
    /**
     * Maps each employee id to all import rows for that employee, so one salary-file or
     * stored-card finding can flag every such row.
     */
    private Map<Long, Set<ExtendedDataEntity>> employeeEntitySetMap = new HashMap<>(16);
    /**
     * Maps each imported card number to the employees already seen with it in this import, to
     * catch one employee importing the same number twice.
     */
    private Map<String, Set<Long>> exBankCardNumEmployeeSetMap = new HashMap<>(16);
    // 银行卡导入
    private static final String KEY_BANK_CARD_IMPORT_PERM_ID = "2=R54LBNB728";
    /**
     * Each message is loaded once per validator instance; replaceAll turns a backslash followed by
     * n in the loaded text into a real line break.
     */
    private String bankNumOverLengthMsg = ResManager
        .loadKDString("“银行账号”字段输入长度超出限定范围，最大长度为50。\n", KEY_BANK_CARD_IMPORT_VALIDATOR_3, KEY_SWC_HSAS_OPPLUGIN).replaceAll("\\\\n", "\n");
    private String bankNameOverLengthMsg = ResManager
        .loadKDString("“账户名”字段输入长度超出限定范围，最大长度为50。\n", KEY_BANK_CARD_IMPORT_VALIDATOR_4, KEY_SWC_HSAS_OPPLUGIN).replaceAll("\\\\n", "\n");
    private String remarkOverLengthMsg = ResManager
        .loadKDString("“备注”字段输入长度超出限定范围，最大长度为255。\n", KEY_BANK_CARD_IMPORT_VALIDATOR_5, KEY_SWC_HSAS_OPPLUGIN).replaceAll("\\\\n", "\n");
    private String bankNumFormatErrorMsg = ResManager
        .loadKDString("“银行账号”字段格式不正确。\n", KEY_BANK_CARD_IMPORT_VALIDATOR_1, KEY_SWC_HSAS_OPPLUGIN).replaceAll("\\\\n", "\n");
    private String bankNumExistMsg =
        ResManager.loadKDString("银行卡号已存在，请重新填写。\n", KEY_BANK_CARD_IMPORT_VALIDATOR_2, KEY_SWC_HSAS_OPPLUGIN).replaceAll("\\\\n", "\n");
    private String notRelateFileMsg = ResManager.loadKDString("您没有关联的人员薪资档案的权限，无法导入该人员的银行卡。\n", KEY_BANK_CARD_IMPORT_VALIDATOR_0, KEY_SWC_HSAS_OPPLUGIN).replaceAll("\\\\n", "\n");

    /**
     * Fetches, for the current user, the permitted organisations and employee groups on the
     * salary-file entity under the bank-card import permission item.
     */
    @Override
    public void initialize() {
        hasPermOrgResult =
            SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", "hsas_salaryfile", KEY_BANK_CARD_IMPORT_PERM_ID);
        Long userId = RequestContext.get().getCurrUserId();
        importPermissionEmpGroupIdList = SWCPermissionServiceHelper.getEmpgrpSetByPermItem(userId, "/UHMBBGZQ65X",
            "hsas_salaryfile", KEY_BANK_CARD_IMPORT_PERM_ID);
    }

    @Override
    public void validate() {
        // 长度超出限定范围校验
        lengthOutOfLimitValidator();
        // 银行账号格式校验
        bankCardNumFormatValidator();
        // 校验人员薪资档案权限、薪资档案组织权限、薪资档案薪资组权限
        salaryFileValidate();
        // 校验员工导入的银行卡是否与已有的银行卡重复
        bankCardRepeatValidate();
    }

    /**
     * A null field counts as length 0, so missing values pass; e.g. a 51-character card number
     * adds the card-number length message, and one row can collect all three messages.
     */
    private void lengthOutOfLimitValidator() {
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            int bankCardNumLength = 0;
            int accountNameLength = 0;
            int descriptionLength = 0;

            if (dataEntity.getString(KEY_BANK_CARD_NUM) != null) {
                bankCardNumLength = dataEntity.getString(KEY_BANK_CARD_NUM).length();
            }
            if (dataEntity.getString(KEY_ACCOUNT_NAME) != null) {
                accountNameLength = dataEntity.getString(KEY_ACCOUNT_NAME).length();
            }
            if (dataEntity.getString(KEY_DESCRIPTION) != null) {
                descriptionLength = dataEntity.getString(KEY_DESCRIPTION).length();
            }
            if (bankCardNumLength > 50) {
                logger.error("Length Out Of Limit Error");
                logger.error("bankCardNumLength:{}", bankCardNumLength);
                addFatalErrorMessage(extendedDataEntity, bankNumOverLengthMsg);
            }
            if (accountNameLength > 50) {
                logger.error("Length Out Of Limit Error");
                logger.error("accountNameLength：{}", accountNameLength);
                addFatalErrorMessage(extendedDataEntity, bankNameOverLengthMsg);
            }
            if (descriptionLength > 255) {
                logger.error("Length Out Of Limit Error");
                logger.error("descriptionLength:{}", descriptionLength);
                addFatalErrorMessage(extendedDataEntity, remarkOverLengthMsg);
            }
        }
    }

    /**
     * Besides checking format, this loop registers every row under its employee id, including rows
     * with an empty card number, so the later steps see them all.
     */
    private void bankCardNumFormatValidator() {
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Long employeeId = dataEntity.getLong(KEY_EMPLOYEE_ID);
            employeeIdSet.add(employeeId);
            if (!employeeEntitySetMap.containsKey(employeeId)) {
                HashSet<ExtendedDataEntity> extendedDataSet = new HashSet<>(16);
                extendedDataSet.add(extendedDataEntity);
                employeeEntitySetMap.put(employeeId, extendedDataSet);
            } else {
                employeeEntitySetMap.get(employeeId).add(extendedDataEntity);
            }
            String bankCardNum = dataEntity.getString(KEY_BANK_CARD_NUM);
            // 银行账号为空时不校验
            if (!SWCStringUtils.isEmpty(bankCardNum)) {
                // matches tests the whole string and needs at least one ASCII digit; e.g. "6222
                // 0201" fails because of the space.
                String regx = "[0-9]+"; // regx中的内容是正则表达式
                if (!bankCardNum.matches(regx)) { // 判断字符串是否全部为数字
                    logger.error("Bank Card Num Format Error");
                    addFatalErrorMessage(extendedDataEntity, bankNumFormatErrorMsg);
                }
                Set<Long> employeeSet = null;
                // The same number twice for one employee flags the second and later rows; the same
                // number under two different employees is not flagged here.
                if (!exBankCardNumEmployeeSetMap.containsKey(bankCardNum)) {
                    employeeSet = new HashSet<>(16);
                    exBankCardNumEmployeeSetMap.put(bankCardNum, employeeSet);
                } else {
                    employeeSet = exBankCardNumEmployeeSetMap.get(bankCardNum);
                }
                if (employeeSet.contains(employeeId)) {
                    bankCardRepeatMessage(extendedDataEntity);
                } else {
                    employeeSet.add(employeeId);
                }
            }
        }
    }

    /**
     * @Description 校验银行卡号重复的信息
     **/
    private void bankCardRepeatMessage(ExtendedDataEntity extendedDataEntity) {
        logger.error("Bank Card Repeat");
        addFatalErrorMessage(extendedDataEntity, bankNumExistMsg);
    }

    /**
     * 校验人员薪资档案权限、薪资档案组织权限、薪资档案薪资组权限
     */
    private void salaryFileValidate() {
        // 是否拥有全部组织权限
        Boolean hasAll = hasPermOrgResult.hasAllOrgPerm();
        // 拥有全部组织权限时不校验
        if (hasAll) {
            // With all-organisation permission the method returns before any query, so the group
            // and data-rule checks are skipped as well.
            return;
        }
        // These data-rule filters are combined with the employee filter below, so that query
        // returns only the salary files the rules admit.
        List<QFilter> resultFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_salaryfile",
            KEY_BANK_CARD_IMPORT_PERM_ID);
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter salaryFileFilter = new QFilter(KEY_EMPLOYEE_ID, "in", employeeIdSet);
        // Only employees that have a salary file are checked; an import row whose employee has
        // none gets no error from this step.
        DynamicObject[] salaryFileResults =
            salaryFileHelper.query("id," + KEY_EMPLOYEE_ID + "," + KEY_ORG_ID + "," + KEY_ADMIN_ORG_ID + "," + KEY_EMP_GROUP_ID, new QFilter[] {salaryFileFilter});
        // The salary files of these employees that the data rules let the user see.
        Set<Long> ruleSalaryFileIds = new HashSet<>(16);
        if (resultFilter != null) {
            List<QFilter> ruleFilters = new ArrayList<>(resultFilter);
            ruleFilters.add(salaryFileFilter);
            for (DynamicObject ruleSalaryFile : salaryFileHelper.query("id", ruleFilters.toArray(new QFilter[0]))) {
                ruleSalaryFileIds.add(ruleSalaryFile.getLong("id"));
            }
        }
        for (DynamicObject salaryFileResult : salaryFileResults) {
            Long empGroupId = salaryFileResult.getLong(KEY_EMP_GROUP_ID);
            Long orgId = salaryFileResult.getLong(KEY_ORG_ID);
            Long employeeId = salaryFileResult.getLong(KEY_EMPLOYEE_ID);
            Long adminOrgId = salaryFileResult.getLong(KEY_ADMIN_ORG_ID);
            // A null organisation list is treated as empty, so every salary file then fails the
            // organisation check.
            List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
            if (hasPermOrgs == null) {
                hasPermOrgs = new ArrayList<>();
            }
            Set<Long> hasPermOrgSets = new HashSet<>(hasPermOrgs);
            if (!hasPermOrgSets.contains(orgId)) {
                logger.error("NOT PermOrg");
                logger.error("orgId :{}", orgId);
                addSalaryFileFatalError(employeeId);
            }
            // A null group set skips this check, while an empty set fails every salary file.
            if (importPermissionEmpGroupIdList != null && !importPermissionEmpGroupIdList.contains(empGroupId)) {
                logger.error("verifyPermOrgs NOT EmpGroupIdPerm");
                logger.error("verifyPermOrgs empGroupId :{}", empGroupId);
                logger.error("verifyPermOrgs importPermissionEmpGroupIds :{}", importPermissionEmpGroupIdList);
                addSalaryFileFatalError(employeeId);
            }
            // A null data-rule filter, or a salary file (and so its admin org) outside the data
            // rules, raises an error here.
            if (resultFilter == null || !ruleSalaryFileIds.contains(salaryFileResult.getLong("id"))) {
                logger.error("verifyPermOrgs NOT adminOrgPerm");
                logger.error("verifyPermOrgs adminorgId :{}", adminOrgId);
                logger.error("verifyPermOrgs adminOrgPermIds :{}", resultFilter);
                addSalaryFileFatalError(employeeId);
            }
        }
    }


    /**
     * Every failed check calls this, so an employee who fails several checks, or has several
     * failing salary files, gets the same message added more than once to each of their rows.
     */
    private void addSalaryFileFatalError(Long employeeId) {
        // The set is present for every queried employee, since the query was limited to
        // employeeIdSet, which was filled together with this map.
        Set<ExtendedDataEntity> errorEntities = employeeEntitySetMap.get(employeeId);
        for (ExtendedDataEntity errorEntity : errorEntities) {
            addFatalErrorMessage(errorEntity, notRelateFileMsg);
        }
    }


    /**
     * @Description 校验员工导入的银行卡是否与已有的银行卡重复
     **/
    private void bankCardRepeatValidate() {
        SWCDataServiceHelper perBankCardHelper = new SWCDataServiceHelper(KEY_HRPI_PERBANKCARD);
        // Selects the card number and employee of stored cards that are current and not deleted,
        // for the imported employees only.
        QFilter perBankCardFilter = new QFilter(KEY_IS_DELETE, "=", "0");
        perBankCardFilter.and(new QFilter("iscurrentversion", "=", "1"));
        perBankCardFilter.and(new QFilter(KEY_EMPLOYEE_ID, "in", employeeIdSet));
        DynamicObject[] perBankCardResults = perBankCardHelper.query(KEY_BANK_CARD_NUM + "," + KEY_EMPLOYEE_ID,
            new QFilter[] {perBankCardFilter});
        for (DynamicObject perBankCardResult : perBankCardResults) {
            // 已有的银行卡号
            String bankCardNum = perBankCardResult.getString(KEY_BANK_CARD_NUM);
            // 已有银行卡所属的员工ID
            Long employeeId = perBankCardResult.getLong(KEY_EMPLOYEE_ID);
            // 导入的员工中相同员工ID的单据
            Set<ExtendedDataEntity> extendedDataEntities = employeeEntitySetMap.get(employeeId);
            // Each stored card is compared with every import row of its employee; an empty
            // imported number never matches, and a row can get this message both here and from the
            // in-import duplicate check.
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                String bankCardNumImport = extendedDataEntity.getDataEntity().getString(KEY_BANK_CARD_NUM);
                if (!SWCStringUtils.isEmpty(bankCardNumImport) && StringUtils.equals(bankCardNum, bankCardNumImport)) {
                    bankCardRepeatMessage(extendedDataEntity);
                }
            }
        }
    }
}
