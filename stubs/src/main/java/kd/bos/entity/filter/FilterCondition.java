package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** Host platform stand-in: a saved filter: rows that must all hold. */
public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
