/*
 * Checks batch operations on business data. Un-audit refuses rows by data source, usage counts and
 * status. Reject checks the reason and usage count, then writes the rejected status, reason,
 * modifier and time onto rows whose ids are cached for the page. Save and submit require each
 * row's business item to be in its salary-file organization's permitted set, cached in GlobalParam
 * per organization, and refuse classification "1". An app-cache counter clears the local "bd"
 * memory cache after about 50,000 saved or submitted rows.
 */
package kd.swc.hsas.opplugin.validator.bizdatatpl;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.utils.GlobalParam;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 业务项目数据表 批量操作校验器
 */

public class BizDataValidator extends SWCDataBaseValidator {

    private static final String HSAS_BIZDATA_CACHE_KEY = "hsas_bizdata_cache_key";

    public static final Log log = LogFactory.getLog(BizDataValidator.class);

    @Override
    public void validate() {
        // Times the whole validation for the log line at the end, whatever the operation key.
        long currentTime = System.currentTimeMillis();
        String operateKey = getOperateKey();
        ExtendedDataEntity[] dataEntities = getDataEntities();
        log.info("BizDataValidator batch size is:{}", dataEntities.length);
        switch (operateKey) {
            // 反审核校验
            case "unaudit":
                checkUnAuditData(dataEntities);
                break;
            // 驳回校验
            case "donothing_reject":
                checkRejectData(dataEntities);
                break;
            case "submit":
            case "save":
                // This timing covers both the permission check and checkSaveData, though the log
                // line names only the permission check.
                long startTime = System.currentTimeMillis();
                permissionValidator(dataEntities);
                checkSaveData(dataEntities);
                log.info("BizDataValidator permissionValidator total use time:{}", (System.currentTimeMillis() - startTime));
                break;
            default:
                break;
        }
        log.info("BizDataValidator total use time:{}", (System.currentTimeMillis() - currentTime));
    }

    /**
     * Rows without a business item are skipped here and in permissionValidator, so save and submit
     * give them no message.
     */
    private void checkSaveData(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject bizItem = data.getDynamicObject("bizitem");
            if (ObjectUtils.isEmpty(bizItem)){
                continue;
            }
            String classification = bizItem.getString("classification");
            //非固定业项（非循环性）[导入-数据]
            if (SWCObjectUtils.equals("1", classification)) {
                String errorMsg = ResManager.loadKDString("业务项目编码“{0}”未找到，导入失败。", "BizDataValidator_43" ,"swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, bizItem.getString("number"));
                addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            }
        }
    }

    /**
     * 权限校验，业务项目数据维护的业务项目只能是权限范围内的业务项目
     *
     * @param dataEntities
     */
    private void permissionValidator(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();

            DynamicObject bizItemObj = data.getDynamicObject("bizitem");
            if (SWCObjectUtils.isEmpty(bizItemObj)) {
                continue;
            }

            // The organization of the row's salary file selects which permitted set applies, so
            // rows of different organizations in one batch are checked against different sets.
            Long useOrgId = data.getLong("salaryfile.org.id");

            // The set is cached under "bizItemIdSet_" plus the organization id. A missing or empty
            // set is queried again for each such row.
            Set<Long> bizItemIdSet = (Set<Long>)GlobalParam.get("bizItemIdSet_" + String.valueOf(useOrgId));
            if (bizItemIdSet == null || bizItemIdSet.size() == 0) {
                log.info("permissionValidator start get bizItemIdSet");
                bizItemIdSet = getPermBizItemIdSet(useOrgId);
                GlobalParam.set("bizItemIdSet_" + String.valueOf(useOrgId), bizItemIdSet);
            }
            // An empty set adds this message and skips the contains check below, so the row gets
            // it once.
            if (bizItemIdSet == null || bizItemIdSet.size() == 0) {
                // 薪资档案算发薪管理组织下，该业务项目不可使用
                addMessage(dataEntity,
                    ResManager.loadKDString("薪资档案算发薪管理组织下，该业务项目不可使用。",
                        "BizDataValidator_40",
                        "swc-hsas-opplugin", new Object[0]));
                continue;
            }

            Long bizItemId = data.getLong("bizitem.id");
            // bizitem.id is matched against the ids from getPermBizItemIdSet: enabled items with
            // status "C" that pass the base-data permission filter.
            if (!bizItemIdSet.contains(bizItemId)){
                addMessage(dataEntity,
                    ResManager.loadKDString("薪资档案算发薪管理组织下，该业务项目不可使用。",
                        "BizDataValidator_40",
                        "swc-hsas-opplugin", new Object[0]));
            }

        }

        // 获取本地缓存中清空bd的dealNum
        ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATA_CACHE_KEY);
        // The counter update runs once per call, after the loop, and counts every row in the
        // batch, including skipped ones.
        Integer dealNum = appCache.get("dealNum", Integer.class);
        log.info("get bizDataClearId dealNum is:{}", dealNum);

        if (dealNum != null){
            // For example, a stored 49,900 plus a batch of 200 becomes 50,100. The next call then
            // clears the cache and stores 0, and that call's own rows are not added.
            if (dealNum >= 50_000){
                // 清空
                LocalMemoryCache rootCache = CacheFactory.getCommonCacheFactory().$getLocalMemoryCache(RequestContext.get().getAccountId(), "bd");
                if(rootCache != null){
                    rootCache.clear();
                    log.info("bizdata end clear bd cache");
                }
                appCache.put("dealNum", 0);
            } else {
                dealNum = dealNum + dataEntities.length;
                appCache.put("dealNum", dealNum);
            }
        } else {
            // With no counter stored yet, the first call stores its batch size, for example 300.
            appCache.put("dealNum", dataEntities.length);
        }

    }
    /**
     * 获取权限范围内的业务项目
     *
     * @param useOrgId
     * @return
     */
    private Set<Long> getPermBizItemIdSet(Long useOrgId) {
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("status", "=", "C"));

        // 基础资料 控制权限
        QFilter permFilter =
            SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitem", useOrgId);
        filter.and(permFilter);
        // Only the id column is queried, which is all the returned set needs.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        DynamicObjectCollection bizItemColl =
                helper.queryOriginalCollection("id", new QFilter[] {filter});
        if (bizItemColl == null || bizItemColl.size() == 0) {
            // Returns an empty set rather than null. The caller's null check then only matters for
            // the GlobalParam lookup.
            return new HashSet<>(0);
        }

        Set<Long> bizItemIdSet = new HashSet<>(bizItemColl.size());
        for (DynamicObject bizItemObj : bizItemColl) {
            bizItemIdSet.add(bizItemObj.getLong("id"));
        }
        return bizItemIdSet;
    }

    /**
     * 驳回校验
     * 
     * @param dataEntities
     */
    private void checkRejectData(ExtendedDataEntity[] dataEntities) {
        // 1.请填写驳回异常说明
        // 2.异常说明不能超过800个字符
        // 3.数据已被使用
        String opReason = getOption().getVariableValue("opreason");
        String pageId  = getOption().getVariableValue("pageId");
        long userId = RequestContext.get().getCurrUserId();
        ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATA_CACHE_KEY);
        // The ids to reject are read from the app cache under "rejectIdList_" plus the page id
        // passed as an operation variable; this method only reads the list.
        List<Long> rejectIdList =  appCache.get("rejectIdList_" + pageId, List.class);
        // Every row gets its own checks: a refused row is skipped and the rows after it are still checked.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            if (SWCStringUtils.isEmpty(opReason)) {
                addMessage(extendedDataEntity, ResManager.loadKDString("请填写异常说明。", "BizDataValidator_35", "swc-hsas-opplugin"));
                continue;
            }
            if (opReason.length() > 800) {
                addMessage(extendedDataEntity, ResManager.loadKDString("异常说明不能超过800字符。", "BizDataValidator_36", "swc-hsas-opplugin"));
                continue;
            }

            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            int usagecount = dataEntity.getInt("usagecount");
            // Any nonzero usage count refuses the row, and continue skips the update below, so a
            // used row keeps its fields unchanged.
            if (usagecount != 0) {
                addMessage(extendedDataEntity, ResManager.loadKDString("数据已被使用，驳回失败。", "BizDataValidator_41", "swc-hsas-opplugin"));
                continue;
            }
            // 驳回列表中的行，需更新异常理由、操作人、操作时间。
            if (rejectIdList.contains(dataEntity.getLong("id"))) {
                // The fields are set on the row's data entity itself, marking it "R" with the
                // reason, current user and current time. Passing rows whose id is not in the list
                // get no message and no change.
                dataEntity.set("auditstatus", "R");
                dataEntity.set("opreason", opReason);
                dataEntity.set("modifier",userId);
                dataEntity.set("modifytime",new Date());
            }
        }
    }

    /**
     * 反审核校验
     * 
     * @param dataEntities
     */
    private void checkUnAuditData(ExtendedDataEntity[] dataEntities) {
        // Each check adds its own fatal message without continue, so one row can collect up to
        // three messages.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String personName = data.getString("salaryfile.person.name");
            String bizItemName = data.getString("bizitem.name");
            String dataSources = data.getString("datasources");
            String bizDataCode  = data.getString("identifynumber");
            // 仅可对数据来源为“手工新增”且为“已审核”状态的数据进行反审核
            if (SWCStringUtils.equals("2", dataSources)
                || SWCStringUtils.equals("3", dataSources)) {
                String errorMsg = ResManager.loadKDString("{0}："
                    + "仅可对数据来源为“手工新增”且为“已审核”状态的数据进行反审核。", "BizDataValidator_42", "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, bizDataCode);
                addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            }

            // 使用次数>=1 或 非薪资发放消耗次数>=1，不允许反审核
            int usageCount = data.getInt("usagecount");
            int noCountTimes = data.getInt("nocounttimes");
            // For example, usage 0 with nocounttimes 1 still refuses the row. The message names
            // the person and the business item.
            if (usageCount > 0 || noCountTimes > 0) {
                String errorMsg = ResManager.loadKDString("{0}的{1}"
                    + "的使用次数>=1（含非薪资发放消耗），不能进行反审核。", "BizDataValidator_28", "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            }

            // 仅可对数据来源为“手工新增”且为“已审核”状态的数据进行反审核
            String auditstatus = data.getString("auditstatus");
            // Only status "E" is refused here, using the same message key as the source check;
            // other statuses pass.
            if ("E".equals(auditstatus)) {
                String errorMsg = ResManager.loadKDString("{0}："
                    + "仅可对数据来源为“手工新增”且为“已审核”状态的数据进行反审核。", "BizDataValidator_42", "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, bizDataCode);
                addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            }
        }
    }
}
