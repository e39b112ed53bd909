/*
 * Save operation for accumulator records. Before the transaction it stamps each record's
 * uniquecode from its number. Inside the transaction it gathers id-to-name pairs of records that
 * already exist and hands them to FormulaHelper with the "AC" tag. A second FormulaHelper call
 * updates names, and it runs only when the first call returns a non-empty change map.
 */
package kd.swc.hsas.opplugin.web.accumulator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.opplugin.validator.accumulator.AccumulatorSaveValidator;
import kd.swc.hsbp.business.cal.helper.FormulaHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 累计项 - 保存操作插件
 */
public class AccumulatorSaveOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("uniquecode");
        fieldKeys.add("accmemberentry");
        fieldKeys.add("accmemberentry.bizitem");
        fieldKeys.add("accmemberentry.salaryitem");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new AccumulatorSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        String opKey = args.getOperationKey();

        // Only the "save" key stamps uniquecode; number "ACC01", for example, becomes "AC_ACC01",
        // matching the "AC" tag used in the FormulaHelper calls below.
        if (SWCStringUtils.equals(opKey, "save")) {
            DynamicObject[] dyObjs = args.getDataEntities();
            for (DynamicObject dynamicObject : dyObjs) {
                String number = dynamicObject.getString("number");
                dynamicObject.set("uniquecode", "AC_" + number);
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] datas = args.getDataEntities();
        // Records with id 0 are left out, so only records already stored take part in the
        // name-change lookup.
        Map<Long, String> dataMap = Arrays.stream(datas).filter(data -> data.getLong("id") != 0L).collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getString("name")));
        // The map is passed empty to getChangeMap and then to updateCalElementName, so whatever
        // the first call puts into it reaches the second.
        Map<String, String> uniqueCodeRelMap = new HashMap<>(16);
        Map<String, String> changeMap = FormulaHelper.getChangeMap(dataMap, "AC", uniqueCodeRelMap);
        if (!changeMap.isEmpty()) {
            FormulaHelper.updateCalElementName(changeMap, uniqueCodeRelMap, "AC");
        }
    }
}
