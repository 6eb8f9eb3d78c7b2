/*
 * Holds the inputs of a balance reconciliation request: account numbers, a currency, a month and a
 * check status. All of them are set through the constructor and exposed through getters and
 * setters without any validation.
 */
package kd.tmc.bei.business.opservice.param;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class BalanceReconciliationParam {
    /**
     * 余额对账参数类
     */
    private List<String> accNumberList;
    private DynamicObject currency;
    private Date month;
    private String checkStaus;


    /**
     * References are stored as given and the list is not copied, so later changes the caller makes
     * to it are visible through getAccNumberList.
     */
    public BalanceReconciliationParam(List<String> accNumberList, DynamicObject currency, Date month, String checkStaus) {
        this.accNumberList = accNumberList;
        this.currency = currency;
        this.month = month;
        this.checkStaus = checkStaus;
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

    public String getCheckStaus() {
        return checkStaus;
    }

    public void setCheckStaus(String checkStaus) {
        this.checkStaus = checkStaus;
    }

}
