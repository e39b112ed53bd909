/*
 * An immutable, day-inclusive date range that is ordered by start date and then by end date. Both
 * dates must be non-null, because every method dereferences them.
 */
package kd.swc.hsas.common.dto;

import java.util.Date;

/**
 * 日期范围（按天，含开始和结束日期）
 */
public class DateTimeRangeEntity implements Comparable<DateTimeRangeEntity> {

    private final Date startDate;

    private final Date endDate;

    public DateTimeRangeEntity(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /** 两个范围有共同的日期 */
    public boolean isIntersect(DateTimeRangeEntity other) {
        // The bounds are inclusive. For example, [1st, 5th] and [5th, 9th] intersect, while [1st,
        // 4th] and [5th, 9th] do not.
        return !startDate.after(other.endDate) && !other.startDate.after(endDate);
    }

    /** 另一范围完全落在本范围内 */
    public boolean contains(DateTimeRangeEntity other) {
        return !startDate.after(other.startDate) && !endDate.before(other.endDate);
    }

    @Override
    public int compareTo(DateTimeRangeEntity other) {
        // The end date breaks ties only between equal start dates.
        int result = startDate.compareTo(other.startDate);
        return result != 0 ? result : endDate.compareTo(other.endDate);
    }
}
