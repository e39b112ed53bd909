/*
 * A mutable carrier that links an approve bill to its item-account ids and the adjusted amount for
 * each id.
 */
package kd.swc.hsas.common.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 审批单关联的薪酬核算结果分摊（hsas_itemaccount）：所属审批单、分摊行id及调整后的金额
 */
public class ApproveBillAccountDTO {

    private Long approveBillId;

    /**
     * Both collections start empty, so the getters return non-null values unless a setter is
     * passed null. The setters keep the reference they are given and make no copy.
     */
    private List<Long> itemAccountIds = new ArrayList<>(10);

    private Map<Long, BigDecimal> adjustAmounts = new HashMap<>(16);

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public List<Long> getItemAccountIds() {
        return itemAccountIds;
    }

    public void setItemAccountIds(List<Long> itemAccountIds) {
        this.itemAccountIds = itemAccountIds;
    }

    public Map<Long, BigDecimal> getAdjustAmounts() {
        return adjustAmounts;
    }

    public void setAdjustAmounts(Map<Long, BigDecimal> adjustAmounts) {
        this.adjustAmounts = adjustAmounts;
    }
}
