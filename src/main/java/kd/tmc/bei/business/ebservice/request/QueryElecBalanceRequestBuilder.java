/*
 * Builds a request that queries electronic balance statements for one bank type over a range of
 * months. The header is filled in here with CNY currency and "balanceReconciliationQuery" for biz
 * type, sub-biz type and operation name. The body holds the bank type number and the begin and end
 * dates as yyyyMM. The request and body types come from the elecbalance package, not from the
 * elecbalanceacc package.
 */
package kd.tmc.bei.business.ebservice.request;

import java.text.SimpleDateFormat;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.bei.business.opservice.param.ElecBalanceQueryParam;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;
import kd.tmc.fbp.webapi.ebentity.biz.elecbalance.QueryBalanceReconciliationRequest;
import kd.tmc.fbp.webapi.ebentity.biz.elecbalance.QueryBalanceReconciliationRequestBody;

/**
 * 余额对账单查询请求
 */
public class QueryElecBalanceRequestBuilder  implements IEBRequestBuilder {

    /**
     * Supplies the bank type and the date range for each buildRequest call.
     */
    private ElecBalanceQueryParam queryInfo;

    public QueryElecBalanceRequestBuilder(ElecBalanceQueryParam queryInfo) {
        this.queryInfo = queryInfo;
    }

    @Override
    public EBRequest buildRequest() {
        QueryBalanceReconciliationRequest request = new QueryBalanceReconciliationRequest();
        // 构造Header
        EBHeader header = new EBHeader();
        header.setClientName(ResManager.loadKDString("示例企业管理系统", "AbstractBankServiceStragety_0", "tmc-bei-business", new Object[0]));
        header.setClientVersion("V1.0");
        // The currency is fixed at CNY whatever the query holds.
        header.setCurrency("CNY");
        // Base64 of the tenant ID and account ID joined as strings.
        String identificationCode = TmcBusinessBaseHelper.toBase64String((RequestContext.get().getTenantId() + RequestContext.get().getAccountId()).getBytes());
        header.setIdentificationCode(identificationCode);
        header.setRequestTime(System.currentTimeMillis());
        header.setBizType("balanceReconciliationQuery");
        header.setSubBizType("balanceReconciliationQuery");
        header.setOperationName("balanceReconciliationQuery");
        request.setHeader(header);

        QueryBalanceReconciliationRequestBody body = new QueryBalanceReconciliationRequestBody();
        // The bank type's number field is sent as the bank code.
        body.setBankCode(queryInfo.getBankType().getString("number"));
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMM");
        // Both ends are cut to year-month, so a begin and end date in the same month send equal
        // start and end values.
        body.setReconciliationYearMonthStart(dateFormat.format(queryInfo.getBeginDate()));
        body.setReconciliationYearMonthEnd(dateFormat.format(queryInfo.getEndDate()));
        request.setBody(body);
        return request;
    }
}
