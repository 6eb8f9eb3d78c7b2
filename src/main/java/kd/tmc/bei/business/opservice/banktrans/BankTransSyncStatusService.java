/*
 * Adds the fields that the inherited status-sync query for transfer instructions must load to the
 * parent's selector list. These are the header pay and bank fields and the entry status, amount
 * and bank message fields.
 */
package kd.tmc.bei.business.opservice.banktrans;

import java.util.List;

import kd.tmc.bei.business.opservice.bankpay.AbstractQueryOpService;

/**
 * 银行转账指令同步状态处理类
 */
public class BankTransSyncStatusService extends AbstractQueryOpService {

    @Override
    public List<String> getSelector() {
        // Appends to the parent's list rather than replacing it, so the fields the parent needs
        // are still loaded.
        List<String> selectors = super.getSelector();
        selectors.add("billstatus");
        selectors.add("billno");
        selectors.add("company");
        selectors.add("bizdate");
        selectors.add("isbitback");
        selectors.add("accountbank");
        selectors.add("currency");
        selectors.add("actcount");
        selectors.add("actamount");
        selectors.add("paystate");
        selectors.add("sourcebillid");
        selectors.add("serialnumber");
        selectors.add("bankcheckflag");
        selectors.add("submittime");
        selectors.add("entrys");
        selectors.add("status");
        selectors.add("transamt");
        selectors.add("subacct");
        selectors.add("sourceentryid");
        selectors.add("bankreturnmsg");
        selectors.add("bankcheckflag");
        selectors.add("amount");
        selectors.add("paystate");
        return selectors;
    }
  
}
