/*
 * Submit operation for accumulator records, following the same steps as the save operation. It
 * loads uniquecode and the dimension-item and member entry columns, and registers
 * AccumulatorSubmitValidator. When the key is "submit", it stamps uniquecode as "AC_" plus the
 * number. Inside the transaction it passes the id-to-name pairs of stored records to FormulaHelper
 * and updates names only when the returned change map is non-empty.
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
import kd.swc.hsas.opplugin.validator.accumulator.AccumulatorSubmitValidator;
import kd.swc.hsbp.business.cal.helper.FormulaHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 累计项 - 提交插件
 */
public class AccumulatorSubmitOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("uniquecode");
        fieldKeys.add("accdimitementry");
        fieldKeys.add("accdimitementry.dimitemtype");
        // The member entry's date, unique-code and type columns are added along with the item
        // references, so those columns are on the loaded records.
        fieldKeys.add("accmemberentry");
        fieldKeys.add("accmemberentry.accmemenddate");
        fieldKeys.add("accmemberentry.memuniquecode");
        fieldKeys.add("accmemberentry.membertype");
        fieldKeys.add("accmemberentry.accmemstartdate");
        fieldKeys.add("accmemberentry.bizitem");
        fieldKeys.add("accmemberentry.salaryitem");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new AccumulatorSubmitValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        String opKey = args.getOperationKey();

        // With key "submit", number "ACC01" yields uniquecode "AC_ACC01"; any other key leaves
        // uniquecode as loaded.
        if (SWCStringUtils.equals(opKey, "submit")) {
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
        // Unsaved records (id 0) are skipped; each remaining id maps to its current name for
        // getChangeMap.
        Map<Long, String> dataMap = Arrays.stream(datas).filter(data -> data.getLong("id") != 0L).collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getString("name")));
        Map<String, String> uniqueCodeRelMap = new HashMap<>(16);
        Map<String, String> changeMap = FormulaHelper.getChangeMap(dataMap, "AC", uniqueCodeRelMap);
        // The update call runs only when getChangeMap returned at least one entry.
        if (!changeMap.isEmpty()) {
            FormulaHelper.updateCalElementName(changeMap, uniqueCodeRelMap, "AC");
        }
    }

}
