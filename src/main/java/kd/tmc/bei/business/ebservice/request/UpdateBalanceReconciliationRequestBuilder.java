/*
 * Builds a request that sets the balance reconciliation status of a list of accounts for one month
 * and currency. The header is filled in here with "updateBalanceReconciliationStatus" as biz and
 * sub-biz type, with the first account of the list as its account. The body carries all accounts,
 * the currency number, the month as yyyyMM and the new status. It also holds the current user's
 * name as operator and a fixed, localized reason for the update.
 */
package kd.tmc.bei.business.ebservice.request;

import java.text.SimpleDateFormat;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.bei.business.opservice.param.UpdateBalanceReconciliationParam;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;
import kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc.UpdateBalanceReconciliationStatusRequest;
import kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc.UpdateBalanceReconciliationStatusRequestBody;

public class UpdateBalanceReconciliationRequestBuilder implements IEBRequestBuilder {

    /**
     * Holds the accounts, currency, month and target status; its account list must be non-empty.
     */
    private final UpdateBalanceReconciliationParam queryInfo;

    public UpdateBalanceReconciliationRequestBuilder(UpdateBalanceReconciliationParam queryInfo) {
        this.queryInfo = queryInfo;
    }

    @Override
    public EBRequest buildRequest() {
        UpdateBalanceReconciliationStatusRequest request = new UpdateBalanceReconciliationStatusRequest();

        // 构造Header
        EBHeader header = new EBHeader();
        header.setClientName(ResManager.loadKDString("示例企业管理系统", "AbstractBankServiceStragety_0", "tmc-bei-business", new Object[0]));
        header.setClientVersion("V1.0");
        // Base64 of the tenant ID and account ID joined as strings.
        String identificationCode = TmcBusinessBaseHelper.toBase64String((RequestContext.get().getTenantId() + RequestContext.get().getAccountId()).getBytes());
        header.setIdentificationCode(identificationCode);
        header.setRequestTime(System.currentTimeMillis());
        header.setBizType("updateBalanceReconciliationStatus");
        header.setSubBizType("updateBalanceReconciliationStatus");
        // An empty account list throws IndexOutOfBoundsException here.
        header.setAccNo(queryInfo.getAccNumberList().get(0));
        request.setHeader(header);

        UpdateBalanceReconciliationStatusRequestBody body = new UpdateBalanceReconciliationStatusRequestBody();
        body.setAccNos(queryInfo.getAccNumberList());
        body.setCurrency(queryInfo.getCurrency().getString("number"));
        // The day is dropped, so the status applies to the whole month.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMM");
        body.setMonth(dateFormat.format(queryInfo.getMonth()));
        // The status value is passed through unchanged from the parameter.
        body.setStatus(queryInfo.getStatus());
        // The operator is the user of the current request context, not a value from the parameter.
        body.setOperator(RequestContext.get().getUserName());
        // The reason is a fixed localized text that says the change was made by hand after
        // feedback through other channels.
        body.setUpdateReason(ResManager.loadKDString("手工操作其他途径反馈。", "UpdateBalanceReconciliationRequestBuilder_0", "tmc-bei-business", new Object[0]));
        request.setBody(body);

        return request;
    }
}
