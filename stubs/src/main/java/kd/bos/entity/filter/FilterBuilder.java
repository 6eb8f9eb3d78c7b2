package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/** Host platform stand-in: turns a saved filter into a QFilter (all rows joined with and). */
public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean ignoreNoFieldRow) {
        this.condition = condition;
    }

    public void buildFilter(boolean ignoreNoFieldRow) {
        qFilter = QFilter.of("1=1");
        for (SimpleFilterRow row : condition.getFilterRow()) {
            qFilter.and(new QFilter(row.getFieldName(), row.getCompareType(), row.getValue()));
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
