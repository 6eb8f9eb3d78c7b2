/*
 * Starts receipt synchronization for the date range and bank accounts held on the selected entity.
 * The work runs once in the background on the "syncreceipt" pool with the request context, and
 * process returns without waiting. SyncReceiptTask then writes its outcome into this operation's
 * result. Nothing happens unless exactly one entity is selected.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class SyncReceiptService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> lst = new ArrayList<>(3);
        lst.add("startdate");//开始日期
        lst.add("enddate");//结束日期
        lst.add("accountbank");//银行账号
        return lst;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        if (dataEntities.length == 1) {
            Date startdate = dataEntities[0].getDate("startdate");
            Date enddate = dataEntities[0].getDate("enddate");
            DynamicObjectCollection accountBanks = dataEntities[0].getDynamicObjectCollection("accountbank");
            // accountbank is a multi-select collection, and each row's fbasedataid holds the bank
            // account object the task needs.
            List<DynamicObject> accountBankList = accountBanks.stream().map(accountBank -> accountBank.getDynamicObject("fbasedataid")).collect(Collectors.toList());
            ThreadPools.executeOnceIncludeRequestContext("syncreceipt", new SyncReceiptTask(startdate, enddate, operationResult, accountBankList));

        }
    }
}
