package kd.tmc.bei.business.opservice.bankpay;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 银行付款单提交请求接口实体
 */
public class BankPayBillCommitBeService extends AbstractCommitBeOpService {

	/**
	 * 操作服务-选择器
	 */
	@Override
	public List<String> getSelector() {
		// Fields added here are loaded for the commit, so any field read during the commit or the
		// bank call must be listed.
		List<String> lst = super.getSelector();
		// 付款状态
		lst.add("bankpaystate");
		lst.add("submittime");
		lst.add("submituser");
		lst.add("serialnumber");
		lst.add("returntime");
		lst.add("payer");
		lst.add("paytime");
		lst.add("billno");
		lst.add("billstatus");
		lst.add("srcbilltype");
		lst.add("srcbillno");
		lst.add("company");
		// 业务申请信息 -> 申请组织
		lst.add("applyorg");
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
		lst.add("bankreturnmsg");
		// submituser is already added above, and adding it again only repeats the entry.
		lst.add("submituser"); 
		lst.add("bitbacker"); 
		lst.add("bitbacktime"); 
		lst.add("batchseqid");
		lst.add("isprivatepay");
		lst.add("sourcebillid");
		lst.add("statementrefno"); 
		// Kept in upper case as written; field keys are matched as given here.
		lst.add("LASTSOURCEBILLID");
		// 交易信息
		lst.add("isdiffcur"); // 是否为异币支付
		lst.add("exchangecurrency"); // 兑换币种
		lst.add("exchangeamount"); // 兑换金额
		lst.add("agreedrate");  // 约定汇率
		lst.add("payerfee");  // 付款手续费
		lst.add("paymentanture");  // 付款用途
		lst.add("uniformsocialcreditcode");  // 统一社会信用代码/组织机构代码
		lst.add("transactioncode");  // 交易编码
		lst.add("reportbiztype");  // 申报业务类型
		lst.add("invoicenumber");  // 发票及随附单证号码
		lst.add("contract");  // 合同（协议）号
		lst.add("isbonded"); // 货物状态
		// 收款方行信息
		lst.add("incomeradds");  // 收款行地址
		lst.add("incomeswiftcode");  // 收款行SWIFT-CODE
		lst.add("incomebankcode"); // 收款行行号
		lst.add("istranspay"); // 是否跨境支付
		lst.add("usecn"); // 付款用途(中文)
		lst.add("excontract"); // 外汇资金池合同编号
		lst.add("payerfeeaccno"); // 手续费账号
		lst.add("paymentmethod"); // 付款方式
		lst.add("servicelevel"); // 服务级别
		lst.add("transremarks"); // 交易附言
		lst.add("proxyaccno"); // 中间行账号
		lst.add("proxyaccname"); // 中间行名称
		lst.add("proxybankcountry"); // 中间行国家或地区
		lst.add("proxybankarea"); // 中间行地区
		lst.add("proxyswiftcode"); // 中间SWIFT-CODE
		lst.add("proxybankname"); // 中间银行名称
		lst.add("proxybankadds"); // 中间行地址
		lst.add("deliverymethod"); // 票据寄送方式
		lst.add("chequetype"); // 支票性质
		lst.add("chequeusage"); // 支票用途
		lst.add("payerfeetype"); // 手续费类型
		lst.add("payerfeecurrency"); // 手续费币种
		lst.add("tolexchangerate"); // 兑换利率区间-容忍浮动率
		// The same key is added twice; removing one entry does not change which fields are loaded.
		lst.add("tolexchangerate"); // 兑换利率区间-容忍浮动率
		lst.add("recemail"); // 通知收款人邮箱
		lst.add("settlementmethod"); // 结算方式
		lst.add("mobile"); // 收款人手机号
		lst.add("netbankacct"); // 分配的网银账号
		lst.add("applyname"); // 申请人
		lst.add("applyphone"); // 申请人联系电话
		lst.add("paymentfps");
		lst.add("paymentareacode"); // 收款人地区
		lst.add("informrecemail"); // 通知收款人邮箱
		lst.add("inforpayment"); // 给收款人告知
		// 申请信息
		lst.add("paybillauditor"); // 复核人
		lst.add("paybillcreator"); // 申请人
		// 收款方信息扩展
		lst.add("payeraddress"); // 付款人地址
		lst.add("recbankadds"); // 收款行地址
		// 关联付款
		lst.add("islinkpay"); // 是否关联支付
		lst.add("parentacctbank"); // 账户行/Party 
		lst.add("childacctbank"); // 账户行/Party  
		lst.add("isurgent"); // 是否加急支付
		lst.add("businesstype");
		// 外资直接投资企业标识
		lst.add("institutioncode");
		return lst;
	}


	@Override
	protected List<String> getMatchId(DynamicObject bankPayBill) {
		// Errors from the bank are keyed by primary key, so the bill's id in string form is its
		// only match id.
		return Collections.singletonList(bankPayBill.getPkValue().toString());
	}

	@Override
	protected String getSrcBillNo(DynamicObject bankPayBill) {
		// Used as the message prefix for business-side payments in place of billno.
		return bankPayBill.getString("srcbillno");
	}
}
