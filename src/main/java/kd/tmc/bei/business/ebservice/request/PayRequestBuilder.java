/*
 * Builds a payment request from a data source. The header comes from the base builder plus biz
 * type, sub-biz type and operation name. The body holds the data source's pay details with batch
 * IDs, count, total and rollback flag. Subclasses change getBizType, getOperationName or buildBody
 * and keep buildRequest, which always builds the header before the body.
 */
package kd.tmc.bei.business.ebservice.request;

import java.math.BigDecimal;
import java.util.List;

import kd.tmc.bei.business.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayBody;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayRequest;

public class PayRequestBuilder extends AbstractRequestBuilder {

	/**
	 * Passed in by the constructor, so one builder class can serve several payment sub-types.
	 */
	private String subBizType;
	/**
	 * Copied into the body, where it tells the service whether the batch should be rolled back as
	 * a whole.
	 */
	boolean batchRollBack;


	public PayRequestBuilder(String subBizType, IEBRequestDataSource dataSource, boolean batchRollBack) {
		super(dataSource);
		this.subBizType = subBizType;
		this.batchRollBack = batchRollBack;
	}

	@Override
	public EBRequest buildRequest() {
		PayRequest request = new PayRequest();
		request.setHeader(buildHeader());
		request.setBody(buildBody());
		return request;
	}

	@Override
	protected EBHeader buildHeader() {
		EBHeader header = super.buildHeader();
		header.setBizType(getBizType());
		header.setSubBizType(subBizType);
		header.setOperationName(getOperationName());
		return header;
	}

	protected PayBody buildBody() {
		PayBody payBody = new PayBody();
		List<PayDetail> details = getDataSource().getPayDetail();
		payBody.setBatchSeqID(getDataSource().getBatchSeqId());
		payBody.setBatchBizNo(getDataSource().getBatchBizNo());
		// The count is the number of details, which is 0 for an empty list.
		payBody.setTotalCount(details.size());
		// A fixed JSON extension that marks the request as idempotent.
		payBody.setExtData("{\"idempotency\":\"true\"}");
		// Turns each detail amount into a BigDecimal and sums the values, so 100.50 and 20 give
		// 120.50; an empty list gives zero instead of an empty Optional.
		BigDecimal totalAmount = details.stream().map(PayDetail::getAmount).map(BigDecimal::new).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
		payBody.setTotalAmount(transAmount(totalAmount));
		payBody.setBatchRollBack(batchRollBack);
		payBody.setDetails(details);
		return payBody;
	}

	protected String getBizType() {
		return "pay";
	}

	protected String getOperationName() {
		return "pay";
	}

}
