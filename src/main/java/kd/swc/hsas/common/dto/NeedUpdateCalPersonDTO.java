/*
 * An immutable pairing of a calc result id with its pay detail ids; the set is kept as given, not
 * copied.
 */
package kd.swc.hsas.common.dto;

import java.util.Set;

/**
 * 需要写入审批单分录的核算人员：计算结果表id与其发放明细id
 */
public class NeedUpdateCalPersonDTO {

    private final Long calResultId;

    private final Set<Long> payDetailIdSet;

    public NeedUpdateCalPersonDTO(Long calResultId, Set<Long> payDetailIdSet) {
        this.calResultId = calResultId;
        this.payDetailIdSet = payDetailIdSet;
    }

    public Long getCalResultId() {
        return calResultId;
    }

    public Set<Long> getPayDetailIdSet() {
        return payDetailIdSet;
    }
}
