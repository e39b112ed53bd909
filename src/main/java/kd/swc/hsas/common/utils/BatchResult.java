/*
 * Collects failed items of a batch in the order they are added; the list is returned live.
 */
package kd.swc.hsas.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量处理结果：失败的数据
 */
public class BatchResult<T> {

    private final List<T> failResult = new ArrayList<>(10);

    public List<T> getFailResult() {
        return failResult;
    }

    public void addFail(T data) {
        failResult.add(data);
    }
}
