/*
 * Builds an update_pay_status request from two parts. The header is the base header with the three
 * pay-status type fields set. The body carries the given details unchanged.
 */
package kd.tmc.bei.business.ebservice.request;

import java.util.List;

import kd.tmc.bei.business.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusDetail;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusRequest;

/**
 * 付款状态修改请求：每条明细是一笔付款（detailSeqID）的目标状态，modifyStatus 12 签收（成功）、13 拒绝（失败）。
 * UpdateStateServiceExecutor 不发往银行，而是由这些明细直接生成应答。
 */
public class PayStatusRequestBuilder extends AbstractRequestBuilder {

    private List<PayStatusDetail> details;

    public PayStatusRequestBuilder(IEBRequestDataSource dataSource, List<PayStatusDetail> details) {
        super(dataSource);
        // The list is stored as given, so changes made to it before buildRequest show in the
        // request.
        this.details = details;
    }

    @Override
    public EBRequest buildRequest() {
        PayStatusRequest request = new PayStatusRequest();
        request.setHeader(buildHeader());
        PayStatusBody body = new PayStatusBody();
        body.setDetails(details);
        request.setBody(body);
        return request;
    }

    @Override
    protected EBHeader buildHeader() {
        // The base builder fills the header first; only the type and operation fields are
        // overwritten here.
        EBHeader header = super.buildHeader();
        header.setBizType("payStatus");
        header.setSubBizType("update_pay_status");
        header.setOperationName("update_pay_status");
        return header;
    }

}
