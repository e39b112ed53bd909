/*
 * Holds a list of day ranges and answers questions about the whole set: whether any two overlap,
 * how they merge into maximal spans, and whether another set fits inside. mergeAdjacent returns a
 * new object and leaves this list untouched. isCovered compares ranges one by one, so it should be
 * called on a merged set when a covering span may be split across adjacent ranges.
 */
package kd.swc.hsas.common.dto;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 多个日期范围
 */
public class MultiDateTimeRangeEntity {

    private final List<DateTimeRangeEntity> rangeEntities = new ArrayList<>(10);

    public void add(Date startDate, Date endDate) {
        add(new DateTimeRangeEntity(startDate, endDate));
    }

    public void add(DateTimeRangeEntity rangeEntity) {
        rangeEntities.add(rangeEntity);
    }

    public List<DateTimeRangeEntity> getRangeEntities() {
        return rangeEntities;
    }

    /** 任意两个范围存在交集 */
    public boolean isIntersect() {
        // Every pair is checked once, which is quadratic in the number of ranges. A single range
        // or none returns false.
        for (int i = 0; i < rangeEntities.size(); i++) {
            for (int j = i + 1; j < rangeEntities.size(); j++) {
                if (rangeEntities.get(i).isIntersect(rangeEntities.get(j))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 合并相交或首尾相连（后一范围开始于前一范围结束的次日）的范围 */
    public MultiDateTimeRangeEntity mergeAdjacent() {
        // A sorted copy is used, so the stored insertion order is preserved.
        List<DateTimeRangeEntity> sorted = new ArrayList<>(rangeEntities);
        sorted.sort(DateTimeRangeEntity::compareTo);
        MultiDateTimeRangeEntity merged = new MultiDateTimeRangeEntity();
        Date start = null;
        Date end = null;
        for (DateTimeRangeEntity range : sorted) {
            // A range extends the current span when it starts no later than the day after the
            // span's end. For example, [1, 3], [4, 6] and [8, 9] merge to [1, 6] and [8, 9].
            if (start != null && !range.getStartDate().after(nextDay(end))) {
                end = range.getEndDate().after(end) ? range.getEndDate() : end;
                continue;
            }
            if (start != null) {
                merged.add(start, end);
            }
            start = range.getStartDate();
            end = range.getEndDate();
        }
        if (start != null) {
            merged.add(start, end);
        }
        return merged;
    }

    /** 另一组的每个范围都落在本组的某个范围内 */
    public boolean isCovered(MultiDateTimeRangeEntity other) {
        for (DateTimeRangeEntity range : other.rangeEntities) {
            // Each range must fit inside a single own range. With own ranges [1, 3] and [4, 6],
            // the range [2, 5] is not covered until they are merged. An empty other set is always
            // covered.
            if (rangeEntities.stream().noneMatch(own -> own.contains(range))) {
                return false;
            }
        }
        return true;
    }

    private static Date nextDay(Date date) {
        // The day is added in the default time zone, as a calendar day, not as a fixed 24 hours.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }
}
