/*
 * Repay operation service for bank payment bills that are in payment; it only extends the field
 * list of its force-query parent.
 */
package kd.tmc.bei.business.opservice.bankpay;

import java.util.List;

import kd.tmc.bei.business.opservice.forcequery.ForceQueryService;

/**
 * 付款中 银行付款单-执行操作服务
 * 
 */
public class BankPayingRepayService extends ForceQueryService {

	@Override
	public List<String> getSelector() {
		// Appends bill, payee bank, cross-border, related-payment and urgency fields to the
		// parent's list; everything else the operation does comes from the parent.
		List<String> lst = super.getSelector();
		lst.add("billno");
		lst.add("billstatus");
		lst.add("srcbillno");
		lst.add("company");
		lst.add("payeeacct");
		lst.add("isrefund");
		lst.add("submittime");
		lst.add("accountbank");
		lst.add("serialnumber");
		lst.add("bankreturnmsg");
		lst.add("batchseqid");
		lst.add("sourcebillid");
		lst.add("statementrefno");
		lst.add("currency");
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
		lst.add("srcbilltype");
		lst.add("amount");
		lst.add("netbankacct");
		// 关联付款
		lst.add("islinkpay"); // 是否关联支付
		lst.add("parentacctbank"); // 账户行/Party
		lst.add("childacctbank"); // 账户行/Party
		// isurgent is added here, but not by the sync, update or bit-back services in this
		// package.
		lst.add("isurgent"); // 是否加急
		return lst;
	}

}
