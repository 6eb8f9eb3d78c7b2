/*
 * Bank agent-payment commit service. It extends the parent's field selector with header and entry
 * fields and reports match ids as the id of each entry. It finds the source bill number by looking
 * up the upstream agent payment bill.
 */
package kd.tmc.bei.business.opservice.bankpay;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 银行代发单提交银企：每条分录为批次中的一笔付款，付款明细号即分录id
 */
public class BankAgentCommitBeService extends AbstractCommitBeOpService {

    @Override
    public List<String> getSelector() {
        // Fields are appended to the list returned by the parent, so that list must be modifiable.
        List<String> lst = super.getSelector();
        lst.add("billno");
        lst.add("billstatus");
        lst.add("company");
        lst.add("accountbank");
        lst.add("currency");
        lst.add("amount");
        lst.add("paystate");
        lst.add("istranspay");
        lst.add("businesstype");
        lst.add("serialnumber");
        lst.add("submittime");
        lst.add("sourcebillid");
        // 分录：收款人及付款结果
        lst.add("entrys");
        lst.add("sourceentryid");
        lst.add("payeename");
        lst.add("payeeacct");
        lst.add("payeebank");
        lst.add("recamount");
        lst.add("status");
        lst.add("bankreturnmsg");
        lst.add("bankcheckflag");
        return lst;
    }

    /**
     * 银行按付款明细（分录）返回错误信息，匹配标识为各分录id
     */
    @Override
    protected List<String> getMatchId(DynamicObject bankPayBill) {
        // A bill with three entries gives three id strings in entry order; a bill with no entries
        // gives an empty list.
        return bankPayBill.getDynamicObjectCollection("entrys").stream()
                .map(o -> o.getPkValue().toString())
                .collect(Collectors.toList());
    }

    /**
     * 上游代发单（cas_agentpaybill）的单据编号
     */
    @Override
    protected String getSrcBillNo(DynamicObject bankPayBill) {
        // The bill's sourcebillid is used as the upstream id, and only billno is read from that
        // bill.
        QFilter srcIdFilter = new QFilter("id", "=", bankPayBill.getLong("sourcebillid"));
        return QueryServiceHelper.queryOne("cas_agentpaybill", "billno", srcIdFilter.toArray()).getString("billno");
    }
}
