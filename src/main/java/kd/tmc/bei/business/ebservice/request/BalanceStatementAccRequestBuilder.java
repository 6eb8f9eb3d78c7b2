/*
 * Builds the balance statement query request from an ElecBalanceAccQueryParam. The header carries
 * the client name and version, the identification code derived from the request context, the
 * request time and the balanceStatement business type and subtype. The body carries the account
 * numbers, currency number, a start and end month range and the query-from-bank flag. No currency
 * is set on the header; it travels only in the body.
 */
package kd.tmc.bei.business.ebservice.request;

import java.text.SimpleDateFormat;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.bei.business.opservice.param.ElecBalanceAccQueryParam;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;
import kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc.BalanceStatementRequest;
import kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc.BalanceStatementRequestBody;

/**
 * <p>
 * 电子对账（余额表查询）接口请求体
 * </p>
 */
public class BalanceStatementAccRequestBuilder implements IEBRequestBuilder {

    private final ElecBalanceAccQueryParam queryInfo;

    public BalanceStatementAccRequestBuilder(ElecBalanceAccQueryParam queryInfo) {
        this.queryInfo = queryInfo;
    }

    @Override
    public EBRequest buildRequest() {
        BalanceStatementRequest request = new BalanceStatementRequest();

        EBHeader header = new EBHeader();
        header.setClientName(ResManager.loadKDString("金蝶下一代云ERP","AbstractBankServiceStragety_0", "tmc-bei-business", new Object[0]));
        header.setClientVersion("V1.0");
        String identificationCode =
                TmcBusinessBaseHelper.toBase64String((RequestContext.get().getTenantId() + RequestContext.get().getAccountId()).getBytes());
        header.setIdentificationCode(identificationCode);
        header.setRequestTime(System.currentTimeMillis());
        header.setBizType("balanceStatement");
        header.setSubBizType("balanceStatement");
        // Only the first account number goes into the header, so the account list must be
        // non-empty. The body receives the whole list.
        header.setAccNo(queryInfo.getAccNumberList().get(0));
        request.setHeader(header);
        BalanceStatementRequestBody body = new BalanceStatementRequestBody();
        body.setAccNos(queryInfo.getAccNumberList());
        // The currency object must be set; only its number field is sent.
        body.setCurrency(queryInfo.getCurrency().getString("number"));
        // One per-call formatter serves both range ends, since SimpleDateFormat is not
        // thread-safe. The start and end months must both be non-null, and each is rendered as
        // year then two-digit month.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMM");
        body.setStartMonth(dateFormat.format(queryInfo.getStartMonth()));
        body.setEndMonth(dateFormat.format(queryInfo.getEndMonth()));
        // Passes the caller's choice of whether the balances should be fetched from the bank
        // itself.
        body.setQueryFromBank(queryInfo.isQueryFromBank());
        request.setBody(body);
        return request;
    }
}
