/*
 * Builds a batchBalance request that asks for balances of several account numbers over a date
 * range. The constructor copies currency number, accounts, SWIFT codes, bank version and dates
 * from the query info. buildRequest then combines those into a header from buildHeader and a body
 * with dates formatted as yyyyMMdd.
 */
package kd.tmc.bei.business.ebservice.request;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.bei.business.opservice.queryinfo.BalanceQueryInfo;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;
import kd.tmc.fbp.webapi.ebentity.biz.balance.BatchBalanceRequest;
import kd.tmc.fbp.webapi.ebentity.biz.balance.BatchBalanceRequestBody;

public class DownBalanceBuilder implements IEBRequestBuilder {
	

	
	private String currency;
	private List<String> bankAccts;
	private List<String> swiftCode;
	private String bankVersion;
	private Date startDate;
	private Date endDate;
	
	/**
	 * The query info must supply a currency object and a balance query param, otherwise
	 * construction throws.
	 */
	public DownBalanceBuilder(BalanceQueryInfo queryInfo) {
		super();
		this.currency = queryInfo.getCurrency().getString("number");
		this.bankAccts = queryInfo.getBankAccts();
		this.bankVersion = queryInfo.getBankVersion();
		this.startDate = queryInfo.getBalanceQueryParam().getBeginDate();
		this.endDate = queryInfo.getBalanceQueryParam().getEndDate();
		this.swiftCode = queryInfo.getSwiftCode();
	}

	@Override
	public EBRequest buildRequest() {
		EBHeader header = this.buildHeader();
		BatchBalanceRequest request = new BatchBalanceRequest();
		request.setHeader(header);
		BatchBalanceRequestBody body = new BatchBalanceRequestBody();
		body.setAccNos(bankAccts);
		// Dates become eight-digit strings, e.g. a begin date of 5 March 2024 is sent as
		// "20240305".
		String bDateStr = DateUtils.formatString(startDate, "yyyyMMdd");
		String eDateStr = DateUtils.formatString(endDate, "yyyyMMdd");
		body.setStartDate(bDateStr);
		body.setEndDate(eDateStr);
		// Extension data is always sent as an empty string.
		body.setExtData("");
		body.setSwiftCode(swiftCode);
		request.setBody(body);
		return request;
	}
	
	protected EBHeader buildHeader() {
		EBHeader header = new EBHeader();
		header.setClientName(ResManager.loadKDString("星河下一代云ERP", "AbstractBankServiceStragety_0",
				"tmc-bei-business", new Object[] {}));
		header.setClientVersion("V1.0");
		// Base64 of the tenant id and account id joined as strings, the same scheme as the other
		// request headers.
		String identificationCode = TmcBusinessBaseHelper.toBase64String((RequestContext.get().getTenantId() + RequestContext.get().getAccountId()).getBytes());
		header.setIdentificationCode(identificationCode);
		header.setRequestTime(System.currentTimeMillis());
		header.setBizType("batchBalance");
		header.setSubBizType("batch_balance");
		header.setOperationName("batchBalance");
		// The first account in the list stands for the whole batch in the header. An empty list
		// throws IndexOutOfBoundsException.
		header.setAccNo(bankAccts.get(0));
		// The query's currency is used here instead of a CNY default.
		header.setCurrency(currency);
		header.setBankVersion(bankVersion);
		return header;
	}

}
