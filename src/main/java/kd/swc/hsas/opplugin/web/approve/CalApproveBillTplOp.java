/*
 * Operation plugin for hsas_approvebilltpl that marks saved templates as effective and, after
 * certain operations, reloads related template rows. Each reloaded row goes through
 * ApproveSettingHelper.assembleData and is then saved again. endOperationTransaction picks one of
 * three update routines by operation key, and any other key does nothing. The routines differ only
 * in which rows they load: by sourcevid, by both boid and id, or by boid with datastatus -3.
 */
package kd.swc.hsas.opplugin.web.approve;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.approve.ApproveSettingHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 薪酬核算-审批单模板操作插件
 */
public class CalApproveBillTplOp extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // If the variable is missing, the empty default applies, so the operation is not treated
        // as validate-only.
        String onlyValidate = getOption().getVariableValue("onlyValidate", "");
        if(StringUtils.equals(onlyValidate, "true")){
            // Cancelling does not return from the method, so the save branch below still runs on
            // the same entities.
            args.setCancel(true);
        }
        // 保存时启用数据
        if("save".equals(args.getOperationKey())){
            DynamicObject[] dataEntities = args.getDataEntities();
            if(!ArrayUtils.isEmpty(dataEntities)){
                for(DynamicObject entity : dataEntities){
                    entity.set("iseffect", Boolean.TRUE);
                }
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        String key = args.getOperationKey();
        DynamicObject[] dataEntities = args.getDataEntities();
        if("auditconfirmchange".equals(key)){
            updateBoDatas(dataEntities);
        }else if("audit".equals(key)){
            updateVerDatas(dataEntities);
        }else if("changesave".equals(key)){
            updateTmpDatas(dataEntities);
        }
    }

    /**
     * 版本更新
     */
    private void updateVerDatas(DynamicObject[] dataEntities) {
        // Each entity contributes its sourcevid, which is matched against the id column, giving
        // one id per entity.
        List<Long> vids = Lists.newArrayListWithCapacity(dataEntities.length);
        for(DynamicObject dataEntity : dataEntities){
            vids.add(dataEntity.getLong("sourcevid"));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebilltpl");
        QFilter qfilter = new QFilter("id", "in", vids);
        String selectProperties = SWCHisBaseDataHelper.getSelectProperties("hsas_approvebilltpl");
        // The property list from SWCHisBaseDataHelper is loaded for each row. Ids with no matching
        // row are simply absent from the result.
        DynamicObject[] dynamicObjects = helper.query(selectProperties, new QFilter[] {qfilter}, null);
        assembleDatas(dynamicObjects);
        helper.save(dynamicObjects);
    }

    /**
     * 门面更新
     */
    private void updateBoDatas(DynamicObject[] dataEntities) {
        List<Long> ids = Lists.newArrayListWithCapacity(dataEntities.length);
        for(DynamicObject dataEntity : dataEntities){
            // Both the boid and the entity's own id go into the filter, so two templates query
            // four ids. An entity whose boid equals its id adds a duplicate, which the in filter
            // matches only once.
            ids.add(dataEntity.getLong("boid"));
            ids.add(dataEntity.getLong("id"));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebilltpl");
        QFilter qfilter = new QFilter("id", "in", ids);
        String selectProperties = SWCHisBaseDataHelper.getSelectProperties("hsas_approvebilltpl");
        DynamicObject[] dynamicObjects = helper.query(selectProperties, new QFilter[] {qfilter}, null);
        assembleDatas(dynamicObjects);
        helper.save(dynamicObjects);
    }

    /**
     * 门面临时数据更新
     */
    private void updateTmpDatas(DynamicObject[] dataEntities) {
        List<Long> boids = Lists.newArrayListWithCapacity(dataEntities.length);
        for(DynamicObject dataEntity : dataEntities){
            boids.add(dataEntity.getLong("boid"));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebilltpl");
        // Rows are matched by boid, not id, and then narrowed to those with datastatus -3, so
        // every such row that shares a saved entity's boid is reassembled.
        QFilter qfilter = new QFilter("boid", "in", boids);
        qfilter.and("datastatus", "=", "-3");
        String selectProperties = SWCHisBaseDataHelper.getSelectProperties("hsas_approvebilltpl");
        DynamicObject[] dynamicObjects = helper.query(selectProperties, new QFilter[] {qfilter}, null);
        assembleDatas(dynamicObjects);
        helper.save(dynamicObjects);
    }

    /**
     * Rows are changed in place, and each caller saves the same array afterwards, so the order
     * query, assemble, save must hold.
     */
    private void assembleDatas(DynamicObject[] dynamicObjects){
        for(DynamicObject data : dynamicObjects){
            ApproveSettingHelper.assembleData(data);
        }
    }
}
