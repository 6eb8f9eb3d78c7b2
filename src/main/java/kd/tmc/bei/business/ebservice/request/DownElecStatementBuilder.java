/*
 * Builds a reconciliation request that asks for the electronic statement of one bank account
 * between two dates. The ElecStatementPram passed to the constructor supplies the account and
 * dates. Unlike the receipt and detail builders, no currency is set in the header.
 */
package kd.tmc.bei.business.ebservice.request;

import java.text.SimpleDateFormat;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.bei.business.opservice.param.ElecStatementPram;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;
import kd.tmc.fbp.webapi.ebentity.biz.statement.ElecStatementRequest;
import kd.tmc.fbp.webapi.ebentity.biz.statement.ElecStatementRequestBody;

public class DownElecStatementBuilder implements IEBRequestBuilder{
	private ElecStatementPram info;
	public DownElecStatementBuilder(ElecStatementPram info) {
		super();
		this.info = info;	
	}
	
	@Override
	public EBRequest buildRequest() {
		ElecStatementRequest request = new ElecStatementRequest();
		EBHeader header = new EBHeader();				
		header.setClientName(ResManager.loadKDString("星河下一代云ERP", "AbstractBankServiceStragety_0",
				"tmc-bei-business", new Object[] {}));
		header.setClientVersion("V1.0");
		// Base64 of the tenant id and account id joined as strings.
		String identificationCode = TmcBusinessBaseHelper.toBase64String((RequestContext.get().getTenantId() + RequestContext.get().getAccountId()).getBytes());
		header.setIdentificationCode(identificationCode);	
		header.setBizType("reconciliation");
		header.setSubBizType("reconciliation");
		// Read once and reused for header and body so both carry the same account.
		String accNo =info.getBankAcct().getString("bankaccountnumber");
		header.setOperationName("reconciliation");
		header.setAccNo(accNo);
		header.setRequestTime(System.currentTimeMillis());		
		request.setHeader(header);
		ElecStatementRequestBody body = new ElecStatementRequestBody();
		body.setAccNo(accNo);
		// Begin and end dates are both formatted as yyyyMMdd, e.g. "20240131".
		SimpleDateFormat dateFormat=new SimpleDateFormat("yyyyMMdd");
		body.setStartDate(dateFormat.format(info.getBeginDate()));
		body.setEndDate(dateFormat.format(info.getEndDate()));
		request.setBody(body);
		return request;
	}
}
