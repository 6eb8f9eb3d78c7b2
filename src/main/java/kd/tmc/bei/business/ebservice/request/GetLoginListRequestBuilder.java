/*
 * Builds a listBankLogin request whose header carries fixed client and operation names plus the
 * tenant identification code.
 */
package kd.tmc.bei.business.ebservice.request;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;
import kd.tmc.fbp.webapi.ebentity.biz.listbanklogin.ListBankLoginRequest;
import kd.tmc.fbp.webapi.ebentity.biz.listbanklogin.ListBankLoginRequestBody;

/**
 * Builds a listBankLogin request. The body carries only the keyword naming the bank.
 */
public class GetLoginListRequestBuilder implements IEBRequestBuilder {
	/**
	 * Passed through unchanged, and may be null if the caller gives null.
	 */
	private String keyword;
	
	public GetLoginListRequestBuilder(String keyword) {
		super();
		this.keyword = keyword;
	}

	@Override
	public EBRequest buildRequest() {
		ListBankLoginRequest request = new ListBankLoginRequest();
		request.setHeader(this.buildHeader());			
		ListBankLoginRequestBody body = new ListBankLoginRequestBody();
		body.setKeyword(keyword);
		request.setBody(body);
		return request;
	}
	
	private EBHeader buildHeader() {
		EBHeader header = new EBHeader();					
		header.setClientName(ResManager.loadKDString("星河下一代云ERP", "AbstractBankServiceStragety_0",
				"tmc-bei-business", new Object[] {}));
		header.setClientVersion("V1.0");
		
		// Currency is fixed to CNY and no account number is set, as the request is not tied to an
		// account.
		header.setCurrency("CNY");
		// Base64 of the tenant id and account id joined as strings.
		String identificationCode = TmcBusinessBaseHelper.toBase64String((RequestContext.get().getTenantId() + RequestContext.get().getAccountId()).getBytes());
		header.setIdentificationCode(identificationCode);
		header.setRequestTime(System.currentTimeMillis());
		header.setBizType("listBankLogin");
		header.setSubBizType("default");
		header.setOperationName("listBankLogin");
		return header;
	}
	
}
