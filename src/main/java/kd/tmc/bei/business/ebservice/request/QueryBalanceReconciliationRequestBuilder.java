/*
 * Builds a request that queries balance reconciliation results for a list of accounts in one month
 * and currency. The header is filled in here with "queryBalanceReconciliation" as biz and sub-biz
 * type; no currency or operation name is set in it. The header's account is the first in the list,
 * while the body carries every account, the currency number and the month as yyyyMM.
 */
package kd.tmc.bei.business.ebservice.request;

import java.text.SimpleDateFormat;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.bei.business.opservice.param.QueryBalanceReconciliationParam;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;
import kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc.QueryBalanceReconciliationRequest;
import kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc.QueryBalanceReconciliationRequestBody;

public class QueryBalanceReconciliationRequestBuilder implements IEBRequestBuilder {

    /**
     * Read once per buildRequest; its account list must be non-empty.
     */
    private final QueryBalanceReconciliationParam queryInfo;

    public QueryBalanceReconciliationRequestBuilder(QueryBalanceReconciliationParam queryInfo) {
        this.queryInfo = queryInfo;
    }

    /**
     * 余额勾对结果查询请求
     * @return 请求报文对象
     */
    @Override
    public EBRequest buildRequest() {
        QueryBalanceReconciliationRequest request = new QueryBalanceReconciliationRequest();

        // 构造Header
        EBHeader header = new EBHeader();
        header.setClientName(ResManager.loadKDString("示例企业管理系统", "AbstractBankServiceStragety_0", "tmc-bei-business", new Object[0]));
        header.setClientVersion("V1.0");
        // Base64 of the tenant ID and account ID joined as strings, as in the other balance
        // builders.
        String identificationCode = TmcBusinessBaseHelper.toBase64String((RequestContext.get().getTenantId() + RequestContext.get().getAccountId()).getBytes());
        header.setIdentificationCode(identificationCode);
        header.setRequestTime(System.currentTimeMillis());
        header.setBizType("queryBalanceReconciliation");
        header.setSubBizType("queryBalanceReconciliation");
        // Only the first account goes in the header; an empty list throws
        // IndexOutOfBoundsException.
        header.setAccNo(queryInfo.getAccNumberList().get(0));
        request.setHeader(header);

        QueryBalanceReconciliationRequestBody body = new QueryBalanceReconciliationRequestBody();
        body.setAccNos(queryInfo.getAccNumberList());
        // Sends the currency's number field, not the currency object.
        body.setCurrency(queryInfo.getCurrency().getString("number"));
        // The day is dropped, so any date in a month gives the same yyyyMM value.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMM");
        body.setMonth(dateFormat.format(queryInfo.getMonth()));
        request.setBody(body);
        return request;
    }
}
