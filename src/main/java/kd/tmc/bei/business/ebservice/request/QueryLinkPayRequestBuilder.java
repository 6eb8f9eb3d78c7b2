/*
 * Builds a request that queries the state of a linked payment batch by its batch sequence ID.
 * buildRequest builds the header first: the base header plus the "query_linkpay" sub-type and
 * operation and the parent account from the data source. It then adds a body with only the batch
 * ID and an extension flag.
 */
package kd.tmc.bei.business.ebservice.request;

import kd.tmc.bei.business.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.bei.business.ebservice.request.datasource.bankpay.BankPayRequestDataSource;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;
import kd.tmc.fbp.webapi.ebentity.biz.querypay.QueryPayRequest;
import kd.tmc.fbp.webapi.ebentity.biz.querypay.QueryPayRequestBody;

public class QueryLinkPayRequestBuilder extends AbstractRequestBuilder {

    public QueryLinkPayRequestBuilder(IEBRequestDataSource dataSource) {
        super(dataSource);
    }

    @Override
    public EBRequest buildRequest() {
        QueryPayRequest request = new QueryPayRequest();
        request.setHeader(buildHeader());
        QueryPayRequestBody body = new QueryPayRequestBody();
        body.setBatchSeqId(getDataSource().getBatchSeqId());
        // A fixed JSON extension that marks the query as handled by a user.
        body.setExtData("{\"isUserHandled\":\"true\"}");
        request.setBody(body);
        return request;
    }

    @Override
    protected EBHeader buildHeader() {
        EBHeader header = super.buildHeader();
        // The biz type is spelled "queryLinkpay", while the sub-type and operation name use
        // "query_linkpay".
        header.setBizType("queryLinkpay");
        header.setSubBizType("query_linkpay");
        header.setOperationName("query_linkpay");
        // The data source must be a BankPayRequestDataSource; any other kind throws
        // ClassCastException here.
        BankPayRequestDataSource ds = (BankPayRequestDataSource)getDataSource();
        header.setAccNo(ds.getParentAcct());
        return header;
    }

}
