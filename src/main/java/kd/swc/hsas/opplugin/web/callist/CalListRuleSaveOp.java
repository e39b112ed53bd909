/*
 * Save plugin for rule content: it loads the rulecontent field and registers
 * CalListRuleSaveValidator, which checks the loaded entities before the save is carried out.
 */
package kd.swc.hsas.opplugin.web.callist;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.callist.CalListRuleSaveValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * description: 规则列表-规则内容侧保存事务处理插件
 *
 */
public class CalListRuleSaveOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        args.getFieldKeys().add("rulecontent");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // 添加操作单据校验器
        args.addValidator(new CalListRuleSaveValidator());
    }
}
