/*
 * Blocks deletion of fetch-value configurations that bank offer templates still reference.
 * validate gathers the ids of all selected records and runs one batched query over the
 * hsas_bankoffertpl template entries. It then checks each record against the set of referenced ids
 * the query returns, so the database is hit once per operation instead of once per record.
 */
package kd.swc.hsas.opplugin.validator.bankoffer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 银行报盘取值 删除校验器
 */
public class BankOfferFetchConfigDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = this.getDataEntities();

        // Ids are kept as strings so they compare directly with the strings read back from the
        // fieldselect column in getUsedIds.
        List<String> idList = new ArrayList<>(entities.length);
        for (ExtendedDataEntity entity : entities) {
            idList.add(entity.getDataEntity().getString("id"));
        }

        Set<String> usedIds = this.getUsedIds(idList);

        for (ExtendedDataEntity entity : entities) {
            this.checkDataIsUsed(entity, usedIds);
        }
    }

    /**
     * Adds one error per record whose id appears in the referenced set; records that are not
     * referenced pass silently.
     */
    private void checkDataIsUsed(ExtendedDataEntity entity, Set<String> ids) {
        DynamicObject dataEntity = entity.getDataEntity();
        if (ids.contains(dataEntity.getString("id"))) {
            String errorMsg = ResManager
                .loadKDString("“银行报盘模板”的字段“字段取值”引用了此数据，不能被删除。",
                    "BankOfferFetchConfigDeleteValidator_0", "swc-hsas-opplugin", new Object[0]);
            this.addErrorMessage(entity, errorMsg);
        }
    }

    private Set<String> getUsedIds(List<String> idList) {
        QFilter filter = new QFilter("detailent.fieldselect", "in", idList);
        Set<String> ids = new HashSet<>(16);
        // distinct collapses templates that point at the same configuration into one value. The
        // try-with-resources block closes both datasets even if iteration throws.
        try (DataSet dataSet = QueryServiceHelper
            .queryDataSet("bankOfferUsed", "hsas_bankoffertpl", "detailent.fieldselect", new QFilter[] {filter}, "");
            DataSet distinctSet = dataSet.distinct()) {
            distinctSet.forEach(data -> {
                ids.add(data.getString("detailent.fieldselect"));
            });
        }
        return ids;
    }

}
