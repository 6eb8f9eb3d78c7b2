/*
 * Holds the inputs of a balance reconciliation query: a list of account numbers, one currency and
 * a month, each stored as given with a getter and a setter.
 */
package kd.tmc.bei.business.opservice.param;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QueryBalanceReconciliationParam {
    /**
     * 余额对账查询参数类
     */
    private List<String> accNumberList;
    private DynamicObject currency;
    private Date month;


    /**
     * Unlike BalanceReconciliationParam, this class has no status field. The list is stored by
     * reference, so later changes by the caller show through getAccNumberList.
     */
    public QueryBalanceReconciliationParam(List<String> accNumberList, DynamicObject currency, Date month) {
        this.accNumberList = accNumberList;
        this.currency = currency;
        this.month = month;
    }

    public List<String> getAccNumberList() {
        return accNumberList;
    }

    public void setAccNumberList(List<String> accNumberList) {
        this.accNumberList = accNumberList;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
    }

    public Date getMonth() {
        return month;
    }

    public void setMonth(Date month) {
        this.month = month;
    }
}
