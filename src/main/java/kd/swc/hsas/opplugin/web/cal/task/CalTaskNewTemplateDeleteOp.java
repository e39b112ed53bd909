package kd.swc.hsas.opplugin.web.cal.task;

import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * description:快速算薪模板删除事务处理插件
 *
 */
public class CalTaskNewTemplateDeleteOp extends SWCDataBaseOp {
}
