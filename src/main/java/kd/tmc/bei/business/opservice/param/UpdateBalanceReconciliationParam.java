/*
 * Holds the inputs for updating balance reconciliation records: account numbers, a currency, a
 * month and the status to write, each stored as given.
 */
package kd.tmc.bei.business.opservice.param;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class UpdateBalanceReconciliationParam {
    /**
     * 更新余额对账
     */
    private List<String> accNumberList;
    private DynamicObject currency;
    private Date month;
    private String status;

    /**
     * Every field is set here and none is checked, so a null status or an empty account list
     * passes through unchanged to whatever reads this object.
     */
    public UpdateBalanceReconciliationParam(List<String> accNumberList, DynamicObject currency, Date month, String status) {
        this.accNumberList = accNumberList;
        this.currency = currency;
        this.month = month;
        this.status = status;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
