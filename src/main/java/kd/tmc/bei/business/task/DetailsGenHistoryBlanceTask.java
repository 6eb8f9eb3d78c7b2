/*
 * Runs detailsgenhistorybalance on the schedule records of every normal-status bank account, with
 * no extra condition because getQfilter returns null.
 */
package kd.tmc.bei.business.task;

import kd.bos.orm.query.QFilter;

/**
 * 
 *根据明细生成历史余额
 */
public class DetailsGenHistoryBlanceTask extends BeiAccountTask {

    @Override
    protected boolean isTaskByAccount() {
        return true;
    }

    @Override
    protected QFilter getQfilter() {
        return null;
    }

    @Override
    protected String getOperationKey() {
        return "detailsgenhistorybalance";
    }

    @Override
    protected String getEntityNumber() {
        return "am_acctbank_schedule";
    }
}
