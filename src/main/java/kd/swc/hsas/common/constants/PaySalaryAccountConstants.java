/*
 * Constants for the pay item marks of pay salary settings; NOTTARGET is a read-only list of the
 * two marks.
 */
package kd.swc.hsas.common.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 薪资发放设置常量
 */
public final class PaySalaryAccountConstants {

    /** 薪酬实发项目标记：全部薪酬项目 */
    public static final String SALARYITEMMARK_ALL = "0";

    /** 薪酬实发项目标记：其他 */
    public static final String SALARYITEMMARK_OTHER = "2";

    /** 不指定具体薪酬项目的实发项目标记 */
    public static final List<String> NOTTARGET = Collections.unmodifiableList(Arrays.asList(SALARYITEMMARK_ALL, SALARYITEMMARK_OTHER));

    private PaySalaryAccountConstants() {
    }
}
