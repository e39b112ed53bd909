/*
 * Maps each preset column of the migration template to a column letter, an item id, a data type id
 * and a localized caption. The TASK_ entries cover columns A to D and the others cover columns A
 * to L. A letter such as C therefore means the task number in one set and the payroll group in the
 * other, so callers must pick the set before matching by column. The sets reuse item ids:
 * EMP_NUMBER and TASK_EMP_NUMBER share 1101, and CURRENCY (column J) shares 1104 with
 * TASK_CURRENCY (column D).
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 迁移模板的预置项目：对应列、项目id（支持项目）、数据类型id、说明。
 * TASK_开头的用于写入已有核算任务（写入任务类型0），其余用于新建核算任务
 */
public enum PresetItemEnum {
    TASK_EMP_NUMBER("A", 1101L, 1030L, "工号", "PresetItemEnum_0"),
    TASK_NAME("B", 1102L, 1030L, "姓名", "PresetItemEnum_1"),
    TASK_NUMBER("C", 1103L, 1030L, "核算任务编码", "PresetItemEnum_2"),
    TASK_CURRENCY("D", 1104L, 1030L, "币种", "PresetItemEnum_3"),
    EMP_NUMBER("A", 1101L, 1030L, "工号", "PresetItemEnum_0"),
    NAME("B", 1102L, 1030L, "姓名", "PresetItemEnum_1"),
    PAYROLL_GROUP("C", 1105L, 1030L, "薪资核算组", "PresetItemEnum_4"),
    PAYROLL_SCENE("D", 1106L, 1030L, "薪资核算场景", "PresetItemEnum_5"),
    PERIOD_TYPE("E", 1107L, 1030L, "期间类型", "PresetItemEnum_6"),
    PERIOD("F", 1108L, 1030L, "薪资所属期间", "PresetItemEnum_7"),
    START_DATE("G", 1109L, 1050L, "开始日期", "PresetItemEnum_8"),
    END_DATE("H", 1110L, 1050L, "结束日期", "PresetItemEnum_9"),
    PAY_DATE("I", 1111L, 1050L, "支付日期", "PresetItemEnum_10"),
    CURRENCY("J", 1104L, 1030L, "币种", "PresetItemEnum_3"),
    EXRATE_DATE("K", 1112L, 1050L, "汇率日期", "PresetItemEnum_11"),
    CAL_RULE("L", 1113L, 1030L, "计算规则", "PresetItemEnum_12");

    private final String matchColumn;

    private final long itemId;

    private final long dataTypeId;

    /**
     * Built once per constant from the default text and the resource id; entries with the same
     * caption also share a resource id.
     */
    private final Comment comment;

    PresetItemEnum(String matchColumn, long itemId, long dataTypeId, String comment, String resId) {
        this.matchColumn = matchColumn;
        this.itemId = itemId;
        this.dataTypeId = dataTypeId;
        this.comment = new Comment(comment, resId);
    }

    public String getMatchColumn() {
        return matchColumn;
    }

    public long getItemId() {
        return itemId;
    }

    public long getDataTypeId() {
        return dataTypeId;
    }

    public Comment getComment() {
        return comment;
    }

    /**
     * 多语言说明
     */
    public static final class Comment {

        private final String text;

        private final String resId;

        Comment(String text, String resId) {
            this.text = text;
            this.resId = resId;
        }

        /**
         * Resolved on every call rather than cached, so the caption follows the language in effect
         * when it is called.
         */
        public String getLocaleString() {
            return ResManager.loadKDString(text, resId, "swc-hsas-common");
        }
    }
}
