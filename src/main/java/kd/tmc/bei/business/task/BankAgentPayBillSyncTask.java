/*
 * Configures a BeiAccountTask subclass that runs "syncstatus" on bei_bankagentpay records chosen
 * by payment state, write-back flag and bill status.
 */
package kd.tmc.bei.business.task;

import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * <p> 同步银行代付单定时任务
 */
public class BankAgentPayBillSyncTask extends BeiAccountTask {

    @Override
    public String getAccountKey() {
        return "accountbank";
    }

    @Override
    protected boolean isTaskByAccount() {
        // Returns false, which tells BeiAccountTask not to run this task account by account.
        return false;
    }

    @Override
    protected QFilter getQfilter() {
        // Selects bills whose paystate is OS, BP, NC or PS, that are not written back (isbitback
        // "0"), and whose bill status is AUDIT.
        QFilter filter = new QFilter("paystate", "in", new String[]{
                BeBillStatusEnum.OS.getValue(),
                BeBillStatusEnum.BP.getValue(),
                BeBillStatusEnum.NC.getValue(),
                BeBillStatusEnum.PS.getValue()
        });
        filter.and(new QFilter("isbitback", "=", "0"));
        filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        return filter;
    }

    @Override
    protected String getOperationKey() {
        return "syncstatus";
    }

    @Override
    protected String getEntityNumber() {
        return "bei_bankagentpay";
    }

}
