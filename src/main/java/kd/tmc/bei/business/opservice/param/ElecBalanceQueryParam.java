/*
 * Holds the inputs of the available-balance summary query: a bank type, an organization and a date
 * range, plus a set of finished keys. The constructor sets only the first four, so existFinishKey
 * stays null until setExistFinishKey is called.
 */
package kd.tmc.bei.business.opservice.param;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class ElecBalanceQueryParam {
    /**
     * 可用额度汇总统计查询参数类
     */
    private DynamicObject bankType;
    private DynamicObject org;
    private Date beginDate;
    private Date endDate;
    /**
     * This field is null after construction, so code that reads it should check for null first.
     */
    private Set<String> existFinishKey;


    /**
     * Nothing here checks that beginDate precedes endDate or that any argument is non-null.
     */
    public ElecBalanceQueryParam(DynamicObject bankType, DynamicObject org, Date beginDate, Date endDate) {
        this.bankType = bankType;
        this.org = org;
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    public DynamicObject getBankType() {
        return bankType;
    }

    public void setBankType(DynamicObject bankType) {
        this.bankType = bankType;
    }

    public DynamicObject getOrg() {
        return org;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Set<String> getExistFinishKey() {
        return existFinishKey;
    }

    public void setExistFinishKey(Set<String> existFinishKey) {
        this.existFinishKey = existFinishKey;
    }
}
