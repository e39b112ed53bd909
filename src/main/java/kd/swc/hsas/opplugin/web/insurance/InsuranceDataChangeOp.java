/*
 * Change operation for insurance data. After the operation transaction, it stamps every entity
 * with the withholding type and month passed in as operation variables, plus the current user and
 * time, and saves them to hsas_insurancedata. The period number, use status and person name fields
 * are loaded for the operation and its registered validator.
 */
package kd.swc.hsas.opplugin.web.insurance;

import java.text.ParseException;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.swc.hsas.opplugin.validator.insurance.InsuranceDataChangeValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * Description: 社保数据变更单操作插件
 *
 */
public class InsuranceDataChangeOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        //表单入参
        e.getFieldKeys().add("withholddate");
        e.getFieldKeys().add("withholdtype");

        // 变更后周期数
        e.getFieldKeys().add("sinsurperiodnumber");
        e.getFieldKeys().add("usestatus");
        e.getFieldKeys().add("person.name");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new InsuranceDataChangeValidator());
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Both values come from the operation's option variables, not from the entities, so all
        // entities receive the same pair.
        String withholddateStr = this.getOption().getVariableValue("withholddate");
        String withholdtype = this.getOption().getVariableValue("withholdtype");
        Date withholddate;
        try {
            // Only year and month are parsed, so a value in yyyy-MM form gives a Date for that
            // month. A value that cannot be parsed aborts the operation with a business exception
            // carrying the parse message and an empty error code.
            withholddate = SWCDateTimeUtils.parseDate(withholddateStr, "yyyy-MM");
        } catch (ParseException ex) {
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()), new Object[0]);
        }
        // One timestamp and user id are taken once and shared, so every entity in the batch
        // carries identical modification values.
        Date now = new Date();
        long currUserId = RequestContext.get().getCurrUserId();

        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("withholdtype", withholdtype);
            dataEntity.set("withholddate", withholddate);
            dataEntity.set("modifier", currUserId);
            dataEntity.set("modifytime", now);
        }
        // Writes the stamped entities explicitly through a helper bound to hsas_insurancedata.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_insurancedata");
        helper.save(dataEntities);
    }
}
