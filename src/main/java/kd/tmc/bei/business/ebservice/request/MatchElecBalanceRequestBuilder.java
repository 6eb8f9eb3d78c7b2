/*
 * Builds the request that reports whether one electronic balance statement bill matched, given the
 * bill and a match flag. The header is filled in here with a fixed client name, version, currency
 * and "balanceReconciliate" for biz type, sub-biz type and operation name, plus an identification
 * code from the current tenant and account. The body is read from the bill on each call to
 * buildRequest, so the bill must have banktype, period and stateno loaded.
 */
package kd.tmc.bei.business.ebservice.request;

import java.text.SimpleDateFormat;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;
import kd.tmc.fbp.webapi.ebentity.biz.elecbalance.BalanceReconciliationRequest;
import kd.tmc.fbp.webapi.ebentity.biz.elecbalance.BalanceReconciliationRequestBody;

/**
 *  余额对账单核对结果
 */
public class MatchElecBalanceRequestBuilder  implements IEBRequestBuilder {

    private DynamicObject elecBalanceStateBill;
    /**
     * Boxed flag that is unboxed in buildRequest, so a null value throws NullPointerException
     * there.
     */
    private Boolean isMatch;


    public MatchElecBalanceRequestBuilder(DynamicObject elecBalanceStateBill, Boolean isMatch){
        this.elecBalanceStateBill = elecBalanceStateBill;
        this.isMatch = isMatch;
    }

    @Override
    public EBRequest buildRequest() {
        BalanceReconciliationRequest request = new BalanceReconciliationRequest();
        EBHeader header = new EBHeader();
        header.setClientName(ResManager.loadKDString("示例企业管理系统", "AbstractBankServiceStragety_0", "tmc-bei-business", new Object[0]));
        header.setClientVersion("V1.0");
        header.setCurrency("CNY");
        // Concatenates tenant ID and account ID as strings, then Base64-encodes the bytes from the
        // platform default charset.
        String identificationCode = TmcBusinessBaseHelper.toBase64String((RequestContext.get().getTenantId() + RequestContext.get().getAccountId()).getBytes());
        header.setIdentificationCode(identificationCode);
        header.setRequestTime(System.currentTimeMillis());
        header.setBizType("balanceReconciliate");
        header.setSubBizType("balanceReconciliate");
        header.setOperationName("balanceReconciliate");
        request.setHeader(header);
        BalanceReconciliationRequestBody body = new BalanceReconciliationRequestBody();
        body.setBankCode(elecBalanceStateBill.getDynamicObject("banktype").getString("number"));
        // A new SimpleDateFormat per call, because instances are not thread-safe; a period in the
        // third month of a year becomes the four-digit year followed by "03".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMM");
        body.setReconciliationYearMonth(dateFormat.format(elecBalanceStateBill.getDate("period")));
        body.setReconciliationNo(elecBalanceStateBill.getString("stateno"));
        // A true flag sends "Y" and a false flag sends "N".
        body.setBalanceStatus(isMatch ?"Y":"N");
        if(!isMatch){
        }
        request.setBody(body);
        return request;
    }
}
