/*
 * Builds a receipt request that asks for electronic receipts of one bank account between two
 * dates. The header and body both take the account number from the query info's bank account. The
 * dates come from its receipt query param, formatted as yyyyMMdd.
 */
package kd.tmc.bei.business.ebservice.request;

import java.text.SimpleDateFormat;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.bei.business.opservice.queryinfo.ReceiptQueryInfo;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;
import kd.tmc.fbp.webapi.ebentity.biz.queryreceipt.QueryReceiptRequest;
import kd.tmc.fbp.webapi.ebentity.biz.queryreceipt.QueryReceiptRequestBody;

public class DownElecReceiptRequestBuilder implements IEBRequestBuilder {
	
	private ReceiptQueryInfo queryInfo;
	
	public DownElecReceiptRequestBuilder(ReceiptQueryInfo queryInfo) {
		super();
		this.queryInfo = queryInfo;	
	}

	@Override
	public EBRequest buildRequest() {
		QueryReceiptRequest request = new QueryReceiptRequest();
		EBHeader header = new EBHeader();
		header.setClientName(ResManager.loadKDString("星河下一代云ERP", "AbstractBankServiceStragety_0",
				"tmc-bei-business", new Object[] {}));
		header.setClientVersion("V1.0");
		
		// This CNY value is overwritten below by the query currency, so the currency in the query
		// info decides what is sent.
		header.setCurrency("CNY");
		String identificationCode = TmcBusinessBaseHelper.toBase64String((RequestContext.get().getTenantId() + RequestContext.get().getAccountId()).getBytes());
		header.setIdentificationCode(identificationCode);	
		header.setCurrency(queryInfo.getCurrency().getString("number"));
		// The same account number goes into both header and body.
		header.setAccNo(queryInfo.getBankAcct().getString("bankaccountnumber"));
		header.setRequestTime(System.currentTimeMillis());
		header.setBizType("receipt");
		header.setSubBizType("default");
		header.setOperationName("receipt");
		
		request.setHeader(header);
		QueryReceiptRequestBody body = new QueryReceiptRequestBody();	
		body.setAccNo(queryInfo.getBankAcct().getString("bankaccountnumber"));
		// A new formatter is created on each call, so concurrent calls share no formatter state. A
		// begin date of 1 January 2024 becomes "20240101".
		SimpleDateFormat dateFormat=new SimpleDateFormat("yyyyMMdd");
		body.setStartDate(dateFormat.format(queryInfo.getReceiptQueryParam().getBeginDate()));
		body.setEndDate(dateFormat.format(queryInfo.getReceiptQueryParam().getEndDate()));
		request.setBody(body);
		
		return request;
	}


}
