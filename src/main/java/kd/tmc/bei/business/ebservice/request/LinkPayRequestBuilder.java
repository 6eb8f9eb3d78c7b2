/*
 * Turns a payment request into a linkpay request by overriding biz type and operation name. It
 * puts the parent account into the header and the parent and child accounts into the body, taken
 * from the data source.
 */
package kd.tmc.bei.business.ebservice.request;

import kd.tmc.bei.business.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.bei.business.ebservice.request.datasource.bankpay.BankPayRequestDataSource;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayBody;

public class LinkPayRequestBuilder extends PayRequestBuilder {

	public LinkPayRequestBuilder(IEBRequestDataSource dataSource, boolean batchRollBack) {
		// The parent builder gets the fixed value "pay_for_linkpay" as its first argument, along
		// with the data source and rollback flag.
		super("pay_for_linkpay", dataSource, batchRollBack);
	}

	@Override
	protected String getBizType() {
		return "linkpay";
	}

	@Override
	protected String getOperationName() {
		return "linkpay";
	}
	
	//请求头账号取母账户
	@Override
	protected EBHeader buildHeader() {
		EBHeader header = super.buildHeader();
		// The data source must be a BankPayRequestDataSource, otherwise the cast throws
		// ClassCastException.
		BankPayRequestDataSource ds = (BankPayRequestDataSource) getDataSource();
		header.setAccNo(ds.getParentAcct());
		return header;
	}
	
	//报文体补充母子账户
	@Override
	protected PayBody buildBody() {
		// The body is built in full by the parent first, and then only the parent and child
		// account fields are added.
		PayBody body = super.buildBody();
		BankPayRequestDataSource ds = (BankPayRequestDataSource) getDataSource();
		body.setParentAcnt(ds.getParentAcct());
		body.setChildAcnt1(ds.getChildAcct());
		return body;
	}

}
