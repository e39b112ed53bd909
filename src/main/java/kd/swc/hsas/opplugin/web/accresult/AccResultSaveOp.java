/*
 * Save operation for accumulator results. Before the transaction, each resultvalue is rounded to a
 * scale and rounding mode taken from the accumulator: amount types use the currency's amount
 * precision, other types use the accumulator's data precision. The rounded value is then written
 * into every adjustentry row. As in the delete operation, the calculation mutex for the affected
 * persons is released after either commit or rollback.
 */
package kd.swc.hsas.opplugin.web.accresult;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.accumulator.AccCalMutexUtils;
import kd.swc.hsas.opplugin.validator.accresult.AccResultSaveValidator;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class AccResultSaveOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args){
        // Loading acc and currency lets the nested paths read before the transaction, such as
        // acc.datatype.id and currency.amtprecision, resolve.
        args.getFieldKeys().add("acc");
        args.getFieldKeys().add("employee");
        args.getFieldKeys().add("salaryfile");
        args.getFieldKeys().add("startdate");
        args.getFieldKeys().add("enddate");
        args.getFieldKeys().add("currency");
        args.getFieldKeys().add("resultvalue");
        args.getFieldKeys().add("adjustentry");
        args.getFieldKeys().add("personindexid");
        args.getFieldKeys().add("employee.person.id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args){
        args.addValidator(new AccResultSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args){
        DynamicObject[] accResultArray = args.getDataEntities();
        for(DynamicObject accResult : accResultArray){
            // 类型所属数据编码
            long dataTypeId = accResult.getLong("acc.datatype.id");
            // 取舍规则
            long dataRoundId = accResult.getLong("acc.dataround.id");
            int newScale;
            // Example: for an amount type with currency precision 2 and a rounding rule that maps
            // to half-up, 12.345 becomes 12.35.
            if(DataTypeEnum.AMOUNT.getDbId() == dataTypeId){
                newScale = accResult.getInt("currency.amtprecision");
            }else{
                newScale = ItemDataUtils.getScal(accResult.getLong("acc.dataprecision.id"));
            }
            BigDecimal resultValue = accResult.getBigDecimal("resultvalue");
            // setScale returns a new value, so it has to be assigned and written back to the
            // entity.
            resultValue = resultValue.setScale(newScale, ItemDataUtils.getRoundingMode(dataRoundId));
            accResult.set("resultvalue", resultValue);
            DynamicObjectCollection entryList = accResult.getDynamicObjectCollection("adjustentry");
            if(!CollectionUtils.isEmpty(entryList)){
                for (DynamicObject entry : entryList) {
                    // Every adjustment row is overwritten with the same rounded total, whatever
                    // value it held before.
                    entry.set("adjustamount", resultValue);
                }
            }
        }
    }

    public void rollbackOperation(RollbackOperationArgs args) {
        releaseCalMutexData(args.getDataEntitys());
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        releaseCalMutexData(args.getDataEntities());
    }

    /**
     * Releases each distinct person index id once, with the same "3" argument the delete operation
     * uses.
     */
    private void releaseCalMutexData(DynamicObject[] dataArr) {
        if (dataArr == null || dataArr.length == 0) {
            return;
        }
        Set<Long> personIndexIdSet = Arrays.asList(dataArr).stream().map(obj -> obj.getLong("personindexid")).collect(Collectors.toSet());
        AccCalMutexUtils.releaseSalaryCalMutexData(personIndexIdSet, "3");
    }
}
