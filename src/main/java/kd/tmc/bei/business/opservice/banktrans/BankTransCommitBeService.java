/*
 * Supplies the bank-enterprise submission of transfer instructions with the bill-specific details
 * it needs. getSelector adds the header, entry and parent/child account fields to the inherited
 * selector list. getMatchId takes the entry row ids used for matching. getSrcBillNo looks up the
 * upstream bill's number, using the entity named in sourcetype and the id in sourcebillid. The
 * inherited submit flow calls these overrides.
 */
package kd.tmc.bei.business.opservice.banktrans;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.opservice.bankpay.AbstractCommitBeOpService;

/**
* 银行转账指令提交银企处理类
* 
*/
public class BankTransCommitBeService extends AbstractCommitBeOpService{

    private static final Log logger = LogFactory.getLog(BankTransCommitBeService.class);;
    
    @Override
    public List<String> getSelector() {
        // Starts from the parent's selectors, so the fields it loads are kept.
        List<String> selectors = super.getSelector();
        selectors.add("billno");
        selectors.add("billstatus");
        selectors.add("company");
        selectors.add("currency");
        selectors.add("count");
        selectors.add("amount");
        selectors.add("accountbank");
        selectors.add("sourcebillid");
        selectors.add("serialnumber");
        selectors.add("sourcetype");
        selectors.add("bankcheckflag");
        selectors.add("submittime");
        selectors.add("isbitback");
        selectors.add("paystate");
        selectors.add("paybillcreator");
        selectors.add("paybillauditor");
        selectors.add("lastsourcebillid");
        selectors.add("subacct");
        selectors.add("expectdealtime");
        selectors.add("ispersonpay");
        selectors.add("remark");
        selectors.add("sourceentryid");
        selectors.add("bankcheckflag");
        selectors.add("bankreturnmsg");
        selectors.add("transamt");
        selectors.add("expectdealtime");
        selectors.add("remark");
        selectors.add("sourceentryid");
        selectors.add("bankcheckflag");
        selectors.add("monacctname");
        selectors.add("monacctorg");
        selectors.add("monacctnumber");
        selectors.add("monacctbankname");
        selectors.add("monacctcity");
        selectors.add("monacctprovince");
        selectors.add("sonacctname");
        selectors.add("sonacctorg");
        selectors.add("sonacctnumber");
        selectors.add("sonacctbankname");
        selectors.add("sonacctcity");
        selectors.add("sonacctprovince");
        return selectors;
    }

    /**
     * 获取匹配ID（分录ID）
     */
    @Override
    protected List<String> getMatchId(DynamicObject bankPayBill) {
        // Each entry row gives one id, as the string form of its primary key, in collection order.
        // A bill with no entries yields an empty list.
        return bankPayBill.getDynamicObjectCollection("entrys").stream()
                .map(s -> s.getPkValue().toString())
                .collect(Collectors.toList());
    }
    
    /**
     * 获取上游业务来源单据编号
     * @param bankPayBill 银行转账单
     */
    @Override
    protected String getSrcBillNo(DynamicObject bankPayBill) {
        Long srcBillId = bankPayBill.getLong("sourcebillid");
        // The sourcetype field holds the entity name of the upstream bill, and it is used directly
        // as the query target.
        String sourceType = bankPayBill.getString("sourcetype");
        QFilter srcIdFilter = new QFilter("id", "=", srcBillId);
        // Loads only id and billno from the upstream entity for the single matching id.
        DynamicObjectCollection srcBills = QueryServiceHelper.query(sourceType, "id,billno", srcIdFilter.toArray());
        // If no upstream bill has that id, get(0) throws instead of returning null.
        return srcBills.get(0).getString("billno");
    }
}
