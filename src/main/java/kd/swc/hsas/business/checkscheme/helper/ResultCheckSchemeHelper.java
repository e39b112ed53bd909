/*
 * Creates one enabled result check scheme per payroll group on demand: the method first asks the
 * scheme entity's data helper whether a row for the group exists, and builds, fills and saves a
 * new scheme only when none does.
 */
package kd.swc.hsas.business.checkscheme.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算结果检查方案帮助类
 */
public class ResultCheckSchemeHelper {

    /**
     * Bound to the scheme entity; the existence check, the blank object and the save in this class
     * all go through it.
     */
    private final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_resultcheckscheme");

    /**
     * 为薪资核算组创建核算结果检查方案，已有方案的核算组不再创建
     *
     * @param payrollGrpId 薪资核算组id
     * @param statusJson 检查的数据状态，JSON数组
     */
    public void createCalResultCheckScheme(long payrollGrpId, String statusJson) {
        // A zero group id returns at once without querying, and the existence check keeps repeated
        // calls from adding a second scheme for the same group.
        if (payrollGrpId == 0L || helper.isExists(new QFilter("payrollgrp", "=", payrollGrpId).toArray())) {
            return;
        }
        DynamicObject scheme = helper.generateEmptyDynamicObject();
        scheme.set("payrollgrp", payrollGrpId);
        scheme.set("checkstatus", statusJson);
        scheme.set("enable", "1");
        scheme.set("creator", RequestContext.get().getCurrUserId());
        scheme.set("createtime", new Date());
        helper.save(scheme);
    }
}
