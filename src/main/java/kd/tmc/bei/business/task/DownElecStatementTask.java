/*
 * Runs downelecstatement on the schedule records of normal accounts that have a bank interface
 * set; for this key the base class also passes a month option, which defaults to 1.
 */
package kd.tmc.bei.business.task;

import kd.bos.orm.query.QFilter;

/**
 * 获取电子对账单任务
 *
 */
public class DownElecStatementTask extends BeiAccountTask {

    @Override
    protected boolean isTaskByAccount() {
        return true;
    }

    @Override
    protected QFilter getQfilter() {
        return new QFilter("issetbankinterface","=","1");
    }

    @Override
    protected String getOperationKey() {
        return "downelecstatement";
    }

    @Override
    protected String getEntityNumber() {
        return "bei_elecstatement";
    }
}
