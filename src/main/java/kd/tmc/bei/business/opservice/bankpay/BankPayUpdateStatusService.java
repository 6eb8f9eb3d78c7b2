/*
 * Status update operation service for bank payment bills; like the sync service, it only widens
 * the field list of its update-operation parent and adds no logic.
 */
package kd.tmc.bei.business.opservice.bankpay;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 银行付款单状态刷新操作服务
 */
public class BankPayUpdateStatusService extends AbstractUpdateOpService {
	
	private static Log logger = LogFactory.getLog(BankPayUpdateStatusService.class);
	
	/**
	 * 操作服务-选择器
	 */
	@Override
	public List<String> getSelector() {
		// Appends to the parent's list, so the parent's own fields are kept and come first.
		List<String> lst = super.getSelector();
		lst.add("billno");
		lst.add("billstatus");
		lst.add("srcbilltype");
		lst.add("srcbillno");
		lst.add("company");
		// 业务申请信息 -> 申请组织
		lst.add("applyorg");
		lst.add("submittime");
		lst.add("expectdealtime");
		lst.add("currency");
		lst.add("amount");
		lst.add("usage");
		// 关注 -> 是否被打回
		lst.add("isbitback");
		lst.add("isrefund");
		// 收款方信息
		lst.add("accountbank");
		lst.add("payeename");
		lst.add("payeeacct");
		lst.add("payeebank");
		lst.add("recbanknumber");
		lst.add("reccountry");
		lst.add("recprovince");
		lst.add("reccity");
		// 执行结果
		lst.add("bankpaystate");
		// Bank execution result fields: serial number, bank return message, bit-back user and
		// time, batch id and private-pay flag.
		lst.add("serialnumber");
		lst.add("bankreturnmsg");
		lst.add("bitbacker");
		lst.add("bitbacktime");
		lst.add("batchseqid");
		lst.add("isprivatepay");
		lst.add("sourcebillid");
		lst.add("statementrefno");
		// isupdatestate is loaded here with the result fields, and isupdatingstatus further down,
		// so the operation has both flags available.
		lst.add("isupdatestate");
		lst.add("paytime");
		lst.add("returntime");
		// 收款方行信息
		lst.add("incomeradds");
		lst.add("incomeswiftcode");
		lst.add("incomebankcode");
		lst.add("istranspay");
		lst.add("usecn");
		lst.add("excontract");
		lst.add("payerfeeaccno");
		lst.add("paymentmethod");
		lst.add("servicelevel");
		lst.add("transremarks");
		lst.add("proxyaccno");
		lst.add("proxyaccname");
		lst.add("proxybankcountry");
		lst.add("proxybankarea");
		lst.add("proxyswiftcode");
		lst.add("proxybankname");
		lst.add("proxybankadds");
		lst.add("deliverymethod");
		lst.add("chequetype");
		lst.add("chequeusage");
		lst.add("payerfeetype");
		lst.add("payerfeecurrency");
		lst.add("tolexchangerate");
		lst.add("isupdatingstatus");
		lst.add("recemail"); // 通知收款人邮箱
		// amount is also added earlier, so it appears twice in the returned list.
		lst.add("amount"); // 付款金额
		lst.add("netbankacct"); // 分配的网银账号
		lst.add("islinkpay"); // 是否关联支付
		lst.add("parentacctbank"); // 父付款人开户行
		lst.add("childacctbank"); // 子付款人开户行
		return lst;
	}
}
