package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;

/**
 * Host platform stand-in: a saved condition: a filter, or a formula expression. The full formula
 * is the expression when one is given, else the filter rows as "field op 'value'" joined with
 * " AND " (empty: no condition).
 */
public class CRCondition {
    private String expression = "";
    private FilterCondition filterCondition = new FilterCondition();

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression == null ? "" : expression;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String buildFullFormula(MainEntityType type) {
        if (!expression.isEmpty()) {
            return expression;
        }
        List<String> parts = new ArrayList<>();
        for (SimpleFilterRow row : filterCondition.getFilterRow()) {
            parts.add(row.getFieldName() + " " + row.getCompareType() + " '" + row.getValue() + "'");
        }
        return String.join(" AND ", parts);
    }
}
