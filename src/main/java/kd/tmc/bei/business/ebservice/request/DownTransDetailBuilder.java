/*
 * Builds one page of a detail request for an account's transactions over a date range. Each call
 * reads the page number from the shared DetailQueryInfo and then advances it, so repeated calls
 * walk through the pages. Requests spanning at least three days are flagged as asynchronous. The
 * SWIFT code comes from the account's bank when one is present.
 */
package kd.tmc.bei.business.ebservice.request;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.bean.DetailQueryInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;
import kd.tmc.fbp.webapi.ebentity.biz.detail.DetailRequest;
import kd.tmc.fbp.webapi.ebentity.biz.detail.DetailRequestBody;

public class DownTransDetailBuilder implements IEBRequestBuilder {
	
	private DetailQueryInfo detailQueryInfo;
	
	public DownTransDetailBuilder(DetailQueryInfo detailQueryInfo) {
		super();
		this.detailQueryInfo = detailQueryInfo;
	}

	@Override
	public EBRequest buildRequest() {
		EBHeader header = this.buildHeader();
		DetailRequest request = new DetailRequest();
		request.setHeader(header);
		DetailRequestBody body = new DetailRequestBody();
		// A fresh global id per call gives every page request its own serial number.
		String serialNo = Long.valueOf(DBServiceHelper.genGlobalLongId()).toString();
		body.setSerialNo(serialNo);
		body.setStartDate(DateUtils.formatString(detailQueryInfo.getBeginDate(), "yyyyMMdd"));
		body.setEndDate(DateUtils.formatString(detailQueryInfo.getEndDate(), "yyyyMMdd"));
		body.setPageSize(detailQueryInfo.getPageSize());
		body.setPageNum(detailQueryInfo.getPageNum());
		// The current page is copied into the body before the increment, so a query at page 1
		// sends 1 and leaves 2 for the next call.
		detailQueryInfo.setPageNum(detailQueryInfo.getPageNum() + 1);
		// With begin on the 1st, an end on the 4th or later sets async. An end on the 3rd leaves
		// the body's default untouched, since only true is ever set.
		Date beginPlusThreeDays = DateUtils.getNextDay(detailQueryInfo.getBeginDate(), 3);
		if(beginPlusThreeDays.compareTo(detailQueryInfo.getEndDate()) <= 0){//相隔天数大于等于3---异步请求
			body.setAsync(true);
		}
		body.setDownloadFromBank(detailQueryInfo.isDownloadFromBank());
		DynamicObject bank = detailQueryInfo.getBankAcct().getDynamicObject("bank");
		String swCode = "";
		// An account without a bank sends an empty SWIFT code rather than null.
		if(bank != null){
			swCode = bank.getString("swift_code");
		}
		body.setSwiftCode(swCode);
		request.setBody(body);
		return request;
	}
	
	protected EBHeader buildHeader() {
		EBHeader header = new EBHeader();
		header.setClientName(ResManager.loadKDString("星河下一代云ERP", "AbstractBankServiceStragety_0",
				"tmc-bei-business", new Object[] {}));
		header.setClientVersion("V1.0");
		// Overwritten below by the query currency.
		header.setCurrency("CNY");
		String identificationCode = TmcBusinessBaseHelper.toBase64String((RequestContext.get().getTenantId() + RequestContext.get().getAccountId()).getBytes());
		header.setIdentificationCode(identificationCode);
		header.setRequestTime(System.currentTimeMillis());
		header.setBizType("detail");
		header.setSubBizType("normal_detail");
		header.setOperationName("detail");
		// The account must have a bank account number field, and getCurr must be non-null.
		header.setAccNo(detailQueryInfo.getBankAcct().getString("bankaccountnumber"));
		header.setCurrency(detailQueryInfo.getCurr().getString("number"));
		return header;
	}
	

}
