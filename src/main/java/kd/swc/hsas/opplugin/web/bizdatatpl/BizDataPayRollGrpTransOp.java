/*
 * Moves the selected business-data rows onto the salary file each person holds in a target payroll
 * group, whose id comes from the operation variable "payRollGroupId". onPreparePropertys picks the
 * fields to load, with extra organisation and item fields on the "hsas_nonrecurbizdata" page, and
 * the validator runs before the transaction. In the transaction, buildBizDatas looks up
 * salary-file details per person through a cache kept under the global parameter
 * "cacheSalaryFileMap" and rewrites each row. It then saves the rows and, on the record page, the
 * linked nonrecurring rows. Last, it writes audit records and sends one update map per changed row
 * to the hpdi service.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsas.business.bizdata.service.BizDataModifyRecHelper;
import kd.swc.hsas.business.bizdata.transversetable.BizDataRecordListHelper;
import kd.swc.hsas.common.utils.GlobalParam;
import kd.swc.hsas.opplugin.validator.bizdatatpl.BizDataPayRollGrpTransValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 薪资核算组转移操作，将业务数据转到目标核算组下的薪资档案
 */
public class BizDataPayRollGrpTransOp extends SWCDataBaseOp {
    /**
     * bizDataQuerySize is how many record ids updateNonRecurbizData collects before each query;
     * batchSize is passed as the second argument of batchQueryNonBizDataRecordDatas.
     */
    private static final int bizDataQuerySize = 500;
    private static final int batchSize = 1000;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        // Both pages need the person id, which keys the salary-file lookup, and the old salary
        // file number, which becomes the audit "before" value; identifynumber, datasources and the
        // template id go into the audit record and the sync map.
        event.getFieldKeys().add("id");
        event.getFieldKeys().add("salaryfile.id");
        event.getFieldKeys().add("salaryfile.number");
        event.getFieldKeys().add("salaryfile.person.id");

        event.getFieldKeys().add("salaryfile.org.id");
        event.getFieldKeys().add("salaryfile.payrollregion.id");
        event.getFieldKeys().add("salaryfile.payrollgroup.id");

        event.getFieldKeys().add("identifynumber");
        event.getFieldKeys().add("datasources");
        event.getFieldKeys().add("bizdataaccesstpl.id");

        String pageName = this.billEntityType.getName();
        // Only the nonrecurring page reads and writes org, region, group, admin org, employee
        // group and business item on the row itself, so those fields are loaded only there.
        if (SWCStringUtils.equals(pageName, "hsas_nonrecurbizdata")) {
            event.getFieldKeys().add("org.id");
            event.getFieldKeys().add("payrollregion.id");
            event.getFieldKeys().add("payrollgroup.id");
            event.getFieldKeys().add("adminorg.id");
            event.getFieldKeys().add("empgroup.id");
            event.getFieldKeys().add("bizitem");
            event.getFieldKeys().add("bizitem.id");
            event.getFieldKeys().add("bizitem.name");
            event.getFieldKeys().add("bizitem.ctrlstrategy");
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs event) {
        event.addValidator(new BizDataPayRollGrpTransValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        buildBizDatas(e.getDataEntities());
    }

    /**
     * 尝试共用hsas_bizdatarecord和hsas_nonrecurbizdata
     */
    private void buildBizDatas(DynamicObject[] dataEntities) {
        // 判断当前页面
        String pageName = this.billEntityType.getName();
        // Every page name other than "hsas_bizdatarecord" takes the nonrecurring branch, which
        // decides the model type code and which fields are written.
        boolean isNonBizPage = true;
        if (SWCStringUtils.equals(pageName, "hsas_bizdatarecord")) {
            isNonBizPage = false;
        }

        // 获取选中的单据的所有人员id集合
        Set<Long> personIdSet = new HashSet<>(dataEntities.length);
        // The set removes duplicates, so a person with several selected rows is looked up once.
        for (DynamicObject bizDataObj : dataEntities) {
            personIdSet.add(bizDataObj.getLong("salaryfile.person.id"));
        }

        // 获取人员对应的薪资档案信息
        Map<String, String> variables = getOption().getVariables();
        String payRollGrpIdStr = variables.get("payRollGroupId");
        // A missing or non-numeric variable makes parseLong throw NumberFormatException before any
        // row is changed.
        Long payRollGroupId = Long.parseLong(payRollGrpIdStr);
        // The returned map is keyed by person id as a string, which is why the loop below reads
        // the id with getString.
        Map<String, Map<String, Object>> salaryFileMap = getSalaryFileInfo(personIdSet, payRollGroupId);

        // 审计日志
        List<BizDataModifyRecEntity> needSaveLogList = new ArrayList<>(dataEntities.length);

        Long userId = RequestContext.get().getCurrUserId();

        // 同步到hpdi_bizdata
        List<Map<String, Object>> updateBizDataList = new ArrayList<>(dataEntities.length);

        for (DynamicObject bizDataObj : dataEntities) {
            // A person with no entry, or an empty entry, gets no audit record and no sync map.
            // That row still goes to dataHelper.update unchanged, because the whole array is
            // saved.
            String personId = bizDataObj.getString("salaryfile.person.id");
            Map<String, Object> salaryFileInfo = salaryFileMap.get(personId);
            // 找不到薪资档案的数据，忽略
            if (salaryFileInfo == null || salaryFileInfo.size() == 0) {
                continue;
            }
            Long newSalaryFileId = (Long) salaryFileInfo.get("salaryFileId");

            // 插入更新记录
            BizDataModifyRecEntity dataModifyRec = new BizDataModifyRecEntity();
            dataModifyRec.setDataId(bizDataObj.getLong("id"));
            dataModifyRec.setSalaryFileId(newSalaryFileId);
            if (isNonBizPage) {
                dataModifyRec.setBizItemId(bizDataObj.getLong("bizitem.id"));
            }
            dataModifyRec.setBizDataNum(bizDataObj.getString("identifynumber"));
            dataModifyRec.setDataSources(bizDataObj.getString("datasources"));
            // The audit entry records a salary-file change: the old file number is the before
            // value and the new file number is the after value.
            dataModifyRec.setUpdateField(BizDataUpdateFieldEnum.SALARYFILE.getCode());
            dataModifyRec.setBeforeUpdate(bizDataObj.getString("salaryfile.number"));
            dataModifyRec.setAfterUpdate((String) salaryFileInfo.get("salaryFileNumber"));
            dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_TRANS_SALARYFILE.getCode());

            // "1" marks nonrecurring data and "2" marks record data; the same codes go into the
            // sync map below, so the audit log and hpdi agree.
            if (isNonBizPage) {
                dataModifyRec.setModelType("1");
            } else {
                dataModifyRec.setModelType("2");
            }

            dataModifyRec.setBizItemGroupId(bizDataObj.getLong("bizdataaccesstpl.id"));
            needSaveLogList.add(dataModifyRec);

            Map<String, Object> updateBizDataMap = new HashMap<>(16);
            updateBizDataMap.put("bizdatacode", bizDataObj.getString("identifynumber"));
            if (isNonBizPage) {
                updateBizDataMap.put("bizitem", bizDataObj.getLong("bizitem.id"));
            }
            updateBizDataMap.put("salaryfile", newSalaryFileId);
            if (isNonBizPage) {
                updateBizDataMap.put("modeltype", "1");
            } else {
                updateBizDataMap.put("modeltype", "2");
            }
            updateBizDataMap.put("operate", BizDataOperateEnum.OPERATE_TRANS_SALARYFILE.getCode());
            updateBizDataMap.put("modifier", userId);
            updateBizDataList.add(updateBizDataMap);

            // 更新新的档案信息
            bizDataObj.set("salaryfile", newSalaryFileId);
            if (isNonBizPage) {
                bizDataObj.set("org", salaryFileInfo.get("orgId"));
                bizDataObj.set("payrollregion", salaryFileInfo.get("payRollRegionId"));
                bizDataObj.set("payrollgroup", salaryFileInfo.get("payRollGroupId"));
                bizDataObj.set("adminorg", salaryFileInfo.get("adminOrgId"));
                bizDataObj.set("empgroup", salaryFileInfo.get("empGroupId"));
            }
        }

        // 保存数据
        SWCDataServiceHelper dataHelper = new SWCDataServiceHelper(this.billEntityType.getName());
        // Saves every selected row, including rows skipped above.
        dataHelper.update(dataEntities);

        // 修改hsas_nonrecurbizdata
        if (!isNonBizPage) {
            // Linked nonrecurring rows are rewritten from the same salaryFileMap, so their persons
            // need no second lookup.
            updateNonRecurbizData(dataEntities, salaryFileMap);
        }

        // 保存hpdi_bizdata审计日志
        if (needSaveLogList.size() > 0) {
            // The audit save and the hpdi call run only after the local rows are saved, and each
            // is skipped when no row found a salary file.
            BizDataModifyRecHelper.saveBizDataModifyRec(needSaveLogList);
        }

        // 同步hpdi_bizdata
        if (updateBizDataList.size() > 0) {
            SWCMServiceUtils.invokeSWCService("hpdi", "IHPDIBizDataService", "updateBizData", new Object[]{updateBizDataList});
        }
    }

    /**
     * 获取人员对应的薪资档案信息
     */
    private Map<String, Map<String, Object>> getSalaryFileInfo(Set<Long> personIdSet, Long payRollGroupId) {
        // Returns the cached map, extended with any persons it does not yet hold. With an empty
        // cache it queries all persons; otherwise it queries only ids missing from the cache keys,
        // compared as strings. For example, a cache holding "1" and "2" and a request for {2, 3}
        // queries only {3}. The map is written back only when a query returns entries, and it can
        // hold persons beyond those requested; callers look up only their own.
        Map<String, Map<String, Object>> cacheSalaryFileMap = (Map<String, Map<String, Object>>) GlobalParam.get("cacheSalaryFileMap");
        BizDataHelper bizDataHelper = new BizDataHelper();
        if (cacheSalaryFileMap == null || cacheSalaryFileMap.size() == 0) {
            cacheSalaryFileMap = new HashMap<>(personIdSet.size());
            Map<String, Map<String, Object>> salaryFileMap = bizDataHelper.getSalaryFileIdByPayRollGrpId(personIdSet, payRollGroupId);
            if (salaryFileMap != null && salaryFileMap.size() > 0) {
                cacheSalaryFileMap.putAll(salaryFileMap);
                GlobalParam.set("cacheSalaryFileMap", cacheSalaryFileMap);
            }
        } else {
            Set<Long> needQuerySet = new HashSet<>(personIdSet.size());
            Set<String> cachePersonIdSet = cacheSalaryFileMap.keySet();
            for (Long personId : personIdSet) {
                if (!cachePersonIdSet.contains(String.valueOf(personId))) {
                    needQuerySet.add(personId);
                }
            }

            // Every person is already cached, so no query is made.
            if (needQuerySet.size() == 0) {
                return cacheSalaryFileMap;
            }

            Map<String, Map<String, Object>> salaryFileMap = bizDataHelper.getSalaryFileIdByPayRollGrpId(needQuerySet, payRollGroupId);
            if (salaryFileMap != null && salaryFileMap.size() > 0) {
                cacheSalaryFileMap.putAll(salaryFileMap);
                GlobalParam.set("cacheSalaryFileMap", cacheSalaryFileMap);
            }
        }
        return cacheSalaryFileMap;
    }

    /**
     * 业务数据记录转移时，同步更新对应的非周期业务数据
     */
    private void updateNonRecurbizData(DynamicObject[] dataEntities, Map<String, Map<String, Object>> salaryFileMap) {
        // 变动数据
        Set<Long> bizDataRecordIdSet = new HashSet<>(dataEntities.length);
        BizDataRecordListHelper helper = new BizDataRecordListHelper();
        SWCDataServiceHelper nonBizDataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");

        // Collects record ids and flushes each full chunk. For 1200 rows, chunks are queried at
        // 500 and 1000, and the last 200 are handled after the loop.
        for (DynamicObject bizDataRecordObj : dataEntities) {
            // Empty rows add no id, so a chunk fills only from real rows.
            if (!SWCObjectUtils.isEmpty(bizDataRecordObj)) {
                bizDataRecordIdSet.add(bizDataRecordObj.getLong("id"));
            }

            // 每500条记录id查询一次
            if (bizDataRecordIdSet.size() == BizDataPayRollGrpTransOp.bizDataQuerySize) {
                DynamicObject[] nonRecurBizDatas = helper.batchQueryNonBizDataRecordDatas(bizDataRecordIdSet, BizDataPayRollGrpTransOp.batchSize);
                if (nonRecurBizDatas != null && nonRecurBizDatas.length > 0) {
                    for (DynamicObject bizDataObj : nonRecurBizDatas) {
                        String personId = bizDataObj.getString("salaryfile.person.id");
                        // Each nonrecurring row is matched by its own person id, so rows whose
                        // person has no salary-file entry keep their old values.
                        Map<String, Object> salaryFileInfo = salaryFileMap.get(personId);
                        // 找不到薪资档案的数据，忽略
                        if (salaryFileInfo == null || salaryFileInfo.size() == 0) {
                            continue;
                        }
                        bizDataObj.set("salaryfile", salaryFileInfo.get("salaryFileId"));
                        bizDataObj.set("org", salaryFileInfo.get("orgId"));
                        bizDataObj.set("payrollregion", salaryFileInfo.get("payRollRegionId"));
                        bizDataObj.set("payrollgroup", salaryFileInfo.get("payRollGroupId"));
                        bizDataObj.set("adminorg", salaryFileInfo.get("adminOrgId"));
                        bizDataObj.set("empgroup", salaryFileInfo.get("empGroupId"));
                    }
                    // Saves the whole fetched chunk, including rows skipped above.
                    nonBizDataHelper.update(nonRecurBizDatas);
                }
                // Clearing is what lets the equality check trigger again for the next 500 ids.
                bizDataRecordIdSet.clear();
            }
        }

        // 最后一次查询
        if (bizDataRecordIdSet != null && bizDataRecordIdSet.size() > 0) {
            DynamicObject[] nonRecurBizDatas = helper.batchQueryNonBizDataRecordDatas(bizDataRecordIdSet, BizDataPayRollGrpTransOp.batchSize);
            if (nonRecurBizDatas != null && nonRecurBizDatas.length > 0) {
                for (DynamicObject bizDataObj : nonRecurBizDatas) {
                    String personId = bizDataObj.getString("salaryfile.person.id");
                    Map<String, Object> salaryFileInfo = salaryFileMap.get(personId);
                    // 找不到薪资档案的数据，忽略
                    if (salaryFileInfo == null || salaryFileInfo.size() == 0) {
                        continue;
                    }
                    bizDataObj.set("salaryfile", salaryFileInfo.get("salaryFileId"));
                    bizDataObj.set("org", salaryFileInfo.get("orgId"));
                    bizDataObj.set("payrollregion", salaryFileInfo.get("payRollRegionId"));
                    bizDataObj.set("payrollgroup", salaryFileInfo.get("payRollGroupId"));
                    bizDataObj.set("adminorg", salaryFileInfo.get("adminOrgId"));
                    bizDataObj.set("empgroup", salaryFileInfo.get("empGroupId"));
                }
                nonBizDataHelper.update(nonRecurBizDatas);
            }
        }

    }

}
