/*
 * Holds one statement download request. All three values are set once in the constructor and only
 * read afterwards, since the class has no setters.
 */
package kd.tmc.bei.business.opservice.param;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 电子对账单下载参数：银行账户及日期范围
 */
public class ElecStatementPram {

    private DynamicObject bankAcct;
    private Date beginDate;
    private Date endDate;

    public ElecStatementPram(DynamicObject bankAcct, Date beginDate, Date endDate) {
        this.bankAcct = bankAcct;
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    public DynamicObject getBankAcct() {
        return bankAcct;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
