/*
 * Status refresh operation service for bank payment bills; it adds no behaviour of its own beyond
 * extending the field list of its query-operation parent.
 */
package kd.tmc.bei.business.opservice.bankpay;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 银行付款单状态刷新操作服务
 */
public class BankPaySyncStatusService extends AbstractQueryOpService {

	private static Log logger = LogFactory.getLog(BankPaySyncStatusService.class);

	@Override
	public List<String> getSelector() {
		// Starts from the parent's fields and appends the bill, payee bank, cross-border, trade,
		// related-payment and payment-state fields that the refresh loads. Calling add on the
		// returned list needs the parent to hand back a mutable list.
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
		// 交易信息
		lst.add("exchangeamount"); // 兑换金额
		// agreedrate and payerfee complete the trade fields together with the exchange amount
		// above.
		lst.add("agreedrate");
		lst.add("payerfee");
		// 关联付款
		lst.add("islinkpay"); // 是否关联支付
		lst.add("parentacctbank"); // 账户行/Party
		lst.add("childacctbank"); // 账户行/Party
		// 付款状态
		lst.add("bankpaystate");
		return lst;
	}
}
