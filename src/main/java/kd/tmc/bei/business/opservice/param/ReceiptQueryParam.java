/*
 * Holds one receipt download request for an account and currency over a date range. The values are
 * set once in the constructor and exposed only through getters, so a request cannot be changed
 * after creation.
 */
package kd.tmc.bei.business.opservice.param;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 电子回单下载参数：银行账户、币别及日期范围
 */
public class ReceiptQueryParam {

    private DynamicObject bankAcct;
    private DynamicObject currency;
    private Date beginDate;
    private Date endDate;

    public ReceiptQueryParam(DynamicObject bankAcct, DynamicObject currency, Date beginDate, Date endDate) {
        this.bankAcct = bankAcct;
        this.currency = currency;
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    public DynamicObject getBankAcct() {
        return bankAcct;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
