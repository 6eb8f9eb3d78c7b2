/*
 * Configures a BeiAccountTask subclass that runs "downelecstatement" on am_acctbank_schedule, with
 * isTaskByAccount returning true.
 */
package kd.tmc.bei.business.task;

import kd.bos.orm.query.QFilter;

/**
 * <p> 下载银行对账单
 */
public class BankStatementDownTask extends BeiAccountTask {
    @Override
    protected boolean isTaskByAccount() {
        return true;
    }

    @Override
    protected QFilter getAccountQFilter() {
        // "1=1" puts no condition on accounts, so every account is eligible.
        return QFilter.of("1=1");
    }

    @Override
    protected QFilter getQfilter() {
        return null;
    }

    @Override
    protected String getOperationKey() {
        return "downelecstatement";
    }

    @Override
    protected String getEntityNumber() {
        return "am_acctbank_schedule";
    }
}
