/*
 * Builds a query_pay request from the base header with its query type fields set and a body
 * holding only the data source's batch sequence id.
 */
package kd.tmc.bei.business.ebservice.request;

import kd.tmc.bei.business.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;
import kd.tmc.fbp.webapi.ebentity.biz.querypay.QueryPayRequest;
import kd.tmc.fbp.webapi.ebentity.biz.querypay.QueryPayRequestBody;

/**
 * 付款结果查询：按请求头账号与批次流水号查询一个付款批次（代发、上划、下拨同此接口；联动支付见 QueryLinkPayRequestBuilder）
 */
public class QueryPayRequestBuilder extends AbstractRequestBuilder {

    public QueryPayRequestBuilder(IEBRequestDataSource dataSource) {
        super(dataSource);
    }

    @Override
    public EBRequest buildRequest() {
        QueryPayRequest request = new QueryPayRequest();
        request.setHeader(buildHeader());
        QueryPayRequestBody body = new QueryPayRequestBody();
        // The batch sequence id is the only body field; the data source's pay details are not
        // read, so a source built without details works.
        body.setBatchSeqId(getDataSource().getBatchSeqId());
        request.setBody(body);
        return request;
    }

    @Override
    protected EBHeader buildHeader() {
        // The base builder fills the rest of the header; only the type and operation fields are
        // set here.
        EBHeader header = super.buildHeader();
        header.setBizType("queryPay");
        header.setSubBizType("query_pay");
        header.setOperationName("query_pay");
        return header;
    }

}
