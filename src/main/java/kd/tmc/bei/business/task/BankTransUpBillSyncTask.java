/*
 * Configures a BeiAccountTask subclass that runs "syncstatus" on bei_banktransupbill records
 * chosen by payment state, write-back flag and bill status.
 */
package kd.tmc.bei.business.task;

import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;

/**
 * <p> 同步银行转上单定时任务
 */
public class BankTransUpBillSyncTask extends BeiAccountTask {

    @Override
    public String getAccountKey() {
        return "accountbank";
    }

    @Override
    protected boolean isTaskByAccount() {
        return false;
    }

    @Override
    protected QFilter getQfilter() {
        QFilter filter = new QFilter("paystate", "in", new String[]{
                BeBillStatusEnum.OS.getValue(),
                BeBillStatusEnum.BP.getValue(),
                BeBillStatusEnum.NC.getValue(),
                BeBillStatusEnum.PS.getValue()
        });
        filter.and(new QFilter("isbitback", "=", "0"));
        // Requires paystate OS, BP, NC or PS, isbitback "0" and bill status "C", the same
        // conditions the transfer-down task uses.
        filter.and(new QFilter("billstatus", "=", "C"));
        return filter;
    }

    @Override
    protected String getOperationKey() {
        return "syncstatus";
    }

    @Override
    protected String getEntityNumber() {
        return "bei_banktransupbill";
    }

}
