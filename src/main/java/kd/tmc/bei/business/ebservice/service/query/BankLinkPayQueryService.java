/*
 * Same query flow as the other bill types, but the request goes through the link-pay query
 * builder.
 */
package kd.tmc.bei.business.ebservice.service.query;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.bei.business.ebservice.request.QueryLinkPayRequestBuilder;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

/**
 * 联动支付银行付款单付款结果查询：按母账户查询批次，应答见 BankPayQueryService
 */
public class BankLinkPayQueryService extends AbstractBankQueryService {

    public BankLinkPayQueryService(List<DynamicObject> bills, boolean isForceQuery) {
        super(bills, null, isForceQuery);
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        // Batch id and data source come from the base class; no details are passed, only the
        // builder differs.
        return new QueryLinkPayRequestBuilder(getDataSource(getBatchSeqId(), null));
    }
}
