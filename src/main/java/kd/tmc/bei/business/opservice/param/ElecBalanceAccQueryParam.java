/*
 * Holds the inputs of an available-balance query over a month range, for a list of account numbers
 * in one currency. The five-argument constructor delegates to the six-argument one with a null
 * finishKey. getFinishKey therefore returns null unless a set was passed in or set later, and code
 * that reads it must handle null.
 */
package kd.tmc.bei.business.opservice.param;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class ElecBalanceAccQueryParam {
    /**
     * 可用额度查询参数类
     */
    private List<String> accNumberList;
    private DynamicObject currency;
    /**
     * startMonth and endMonth are stored independently, and nothing here checks that the start is
     * not after the end.
     */
    private Date startMonth;
    private Date endMonth;
    private boolean queryFromBank;
    // 已处理的账号标识
    private Set<String> finishKey;


    public ElecBalanceAccQueryParam(List<String> accNumberList, DynamicObject currency, Date startMonth, Date endMonth, boolean queryFromBank) {
        this(accNumberList, currency, startMonth, endMonth, queryFromBank, null);
    }

    /**
     * Every argument is stored as given and neither the list nor the set is copied, so if a caller
     * adds to its finishKey set after construction, this object sees the change.
     */
    public ElecBalanceAccQueryParam(List<String> accNumberList, DynamicObject currency, Date startMonth, Date endMonth, boolean queryFromBank, Set<String> finishKey) {
        this.accNumberList = accNumberList;
        this.currency = currency;
        this.startMonth = startMonth;
        this.endMonth = endMonth;
        this.queryFromBank = queryFromBank;
        this.finishKey = finishKey;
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

    public Date getStartMonth() {
        return startMonth;
    }

    public void setStartMonth(Date startMonth) {
        this.startMonth = startMonth;
    }

    public Date getEndMonth() {
        return endMonth;
    }

    public void setEndMonth(Date endMonth) {
        this.endMonth = endMonth;
    }

    public boolean isQueryFromBank() {
        return queryFromBank;
    }

    public void setQueryFromBank(boolean queryFromBank) {
        this.queryFromBank = queryFromBank;
    }

    public Set<String> getFinishKey() {
        return finishKey;
    }

    public void setFinishKey(Set<String> finishKey) {
        this.finishKey = finishKey;
    }
}
