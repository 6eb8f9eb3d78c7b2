/*
 * Holds a mutable set of query filters, which starts empty, and a boolean flag, which starts
 * false; both are read and replaced through plain getters and setters.
 */
package kd.tmc.bei.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * 构建过滤的实体类
 */
public class BuildFilterInfo {

    private Set<QFilter> filterList = new HashSet<>();
    private boolean notExistExpression = false;

    public Set<QFilter> getFilterList() {
        return filterList;
    }

    /**
     * The caller's set is stored as given, so later changes the caller makes to it show through
     * getFilterList.
     */
    public void setFilterList(Set<QFilter> filterList) {
        this.filterList = filterList;
    }

    public boolean getNotExistExpression() {
        return notExistExpression;
    }

    public void setNotExistExpression(boolean notExistExpression) {
        this.notExistExpression = notExistExpression;
    }
}
