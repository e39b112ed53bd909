/*
 * Maps approve bill operation keys to their permission item ids.
 */
package kd.swc.hsas.common.enums;

/**
 * 审批单操作与其权限项
 */
public enum ApproveBillOperationEnum {
    SAVE("save", "hsas_approvebill_save"),
    SUBMIT("submit", "hsas_approvebill_submit"),
    UNSUBMIT("unsubmit", "hsas_approvebill_unsubmit"),
    DELETE("delete", "hsas_approvebill_delete"),
    DISAPPROVE("disapprove", "hsas_approvebill_disapprove"),
    ABANDON("abandon", "hsas_approvebill_abandon");

    private final String operateKey;

    private final String permItemId;

    ApproveBillOperationEnum(String operateKey, String permItemId) {
        this.operateKey = operateKey;
        this.permItemId = permItemId;
    }

    public String getPermItemId() {
        return permItemId;
    }

    /**
     * The operation of the operate key, or null when the key is none of them.
     */
    public static ApproveBillOperationEnum getApproveBillOperationEnum(String operateKey) {
        // A linear scan over the values. A null key or an unmatched key returns null, because
        // equals never matches null.
        for (ApproveBillOperationEnum operation : values()) {
            if (operation.operateKey.equals(operateKey)) {
                return operation;
            }
        }
        return null;
    }
}
