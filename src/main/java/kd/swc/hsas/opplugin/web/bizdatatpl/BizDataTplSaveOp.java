/*
 * On save, fills in missing business data numbers and unique codes before the save transaction. It
 * asks the hsbs IHSBSBizDataCodeService for one code per entity, using the prefix HSAS. Entity i
 * gets the i-th code only when its own number is empty, and the unique code is then built from
 * that number and the item id.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.common.utils.BizDataUniqueCodeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 业务数据模板保存
 */
public class BizDataTplSaveOp extends SWCDataBaseOp {

    private static final Log LOGGER = LogFactory.getLog(BizDataTplSaveOp.class);
    private static final String CODE_PRE_FIX = "HSAS";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        event.getFieldKeys().add("identifynumber");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs event) {
        // 保存时补全业务数据编号和业务唯一标识
        String operationKey = event.getOperationKey();
        if ("save".equals(operationKey)) {

            long startTime = System.currentTimeMillis();
            DynamicObject[] dataEntities = event.getDataEntities();
            // Returns before the remote call on an empty batch, so no codes are requested.
            if (dataEntities.length <= 0) {
                return;
            }
            LOGGER.info("BizDataTplSaveOp getBizDataCodes size:{}", dataEntities.length);
            // The returned list is read by index, so it must hold at least as many codes as there
            // are entities; codes meant for entities that already have a number go unused.
            List<String> bizDataCodeList = (List<String>) SWCMServiceUtils.invokeSWCService("hsbs", "IHSBSBizDataCodeService", "getBizDataCodes",
                new Object[]{CODE_PRE_FIX, dataEntities.length});
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntity = dataEntities[i];
                String identifynumber = dataEntity.getString("identifynumber");
                //保证业务数据编号一定生成
                if (SWCStringUtils.isEmpty(identifynumber)) {
                    identifynumber = bizDataCodeList.get(i);
                    dataEntity.set("identifynumber", identifynumber);
                }

                //保证业务唯一标识一定生成
                long bizItemId = dataEntity.getLong("bizitem.id");
                String bizuniquecode = dataEntity.getString("bizuniquecode");
                // No unique code is built while the item id is 0 or when one already exists.
                // Example: a kept number, a set item id and an empty code give a new code built
                // from both.
                if (bizItemId != 0 && SWCStringUtils.isEmpty(bizuniquecode)) {
                    dataEntity.set("bizuniquecode", BizDataUniqueCodeUtils.getBizDataUniqueCode(identifynumber, bizItemId));
                }
            }
            // Logs the elapsed milliseconds for the whole fill step, including the remote call.
            LOGGER.info("BizDataTplSaveOp getBizDataCodes use time:{}", System.currentTimeMillis() - startTime);
        }
    }
}
