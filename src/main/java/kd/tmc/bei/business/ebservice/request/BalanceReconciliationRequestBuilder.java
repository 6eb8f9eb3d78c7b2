/*
 * Builds the balance reconciliation request from a BalanceReconciliationParam. The header carries
 * the client name and version, the identification code derived from the request context, the
 * request time and the balanceReconciliation business type and subtype. The body carries the
 * account numbers, currency number, month and check status. The header is built here directly
 * rather than from a data source, so it carries no currency.
 */
package kd.tmc.bei.business.ebservice.request;

import java.text.SimpleDateFormat;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.bei.business.opservice.param.BalanceReconciliationParam;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;
import kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc.BalanceReconciliationRequest;
import kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc.BalanceReconciliationRequestBody;

/**
 * <p>
 * 电子对账（余额对账）接口请求体
 * </p>
 */
public class BalanceReconciliationRequestBuilder implements IEBRequestBuilder {

    private final BalanceReconciliationParam queryInfo;

    public BalanceReconciliationRequestBuilder(BalanceReconciliationParam queryInfo) {
        this.queryInfo = queryInfo;
    }

    @Override
    public EBRequest buildRequest() {
        BalanceReconciliationRequest request = new BalanceReconciliationRequest();

        EBHeader header = new EBHeader();
        header.setClientName(ResManager.loadKDString("金蝶下一代云ERP","AbstractBankServiceStragety_0", "tmc-bei-business", new Object[0]));
        header.setClientVersion("V1.0");
        String identificationCode =
                TmcBusinessBaseHelper.toBase64String((RequestContext.get().getTenantId() + RequestContext.get().getAccountId()).getBytes());
        header.setIdentificationCode(identificationCode);
        header.setRequestTime(System.currentTimeMillis());
        header.setBizType("balanceReconciliation");
        header.setSubBizType("balanceReconciliation");
        // The header takes only the first account number, so the account list must be non-empty.
        // The full list goes into the body.
        header.setAccNo(queryInfo.getAccNumberList().get(0));
        request.setHeader(header);
        BalanceReconciliationRequestBody body = new BalanceReconciliationRequestBody();
        body.setAccNos(queryInfo.getAccNumberList());
        // The currency object must be set; only its number field is sent.
        body.setCurrency(queryInfo.getCurrency().getString("number"));
        // A new formatter is created per call, so no SimpleDateFormat is shared across threads; it
        // is not thread-safe. The month is sent as six digits: a four-digit year followed by a
        // two-digit month.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMM");
        body.setMonth(dateFormat.format(queryInfo.getMonth()));
        body.setCheckStatus(queryInfo.getCheckStaus());
        request.setBody(body);
        return request;
    }
}
