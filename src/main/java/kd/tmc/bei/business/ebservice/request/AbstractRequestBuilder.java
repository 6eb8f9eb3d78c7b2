/*
 * Base for bank request builders that hold one data source. It builds the common request header
 * from that source and from the current request context. It also offers fixed-scale text
 * formatting for amounts and exchange rates, which subclasses use when assembling their request.
 */
package kd.tmc.bei.business.ebservice.request;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.bei.business.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.EBHeader;

/**
 * <p>
 *     接口请求体构造接口，根据不同接口实现
 * </p>
 */
public abstract class AbstractRequestBuilder implements IEBRequestBuilder {

    private IEBRequestDataSource dataSource;

    public AbstractRequestBuilder(IEBRequestDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * 组合公共参数
     * @return
     */
    protected EBHeader buildHeader(){
        EBHeader header = new EBHeader();
        header.setClientName(ResManager.loadKDString("金蝶下一代云ERP","AbstractBankServiceStragety_0", "tmc-bei-business", new Object[0]));
        header.setClientVersion("V1.0");
        header.setCurrency("CNY");
        // The identification code is the Base64 of the bytes of the tenant id joined with the
        // account id. It uses the platform default charset and ties each request to the current
        // tenant and account.
        String identificationCode =
                TmcBusinessBaseHelper.toBase64String((RequestContext.get().getTenantId() + RequestContext.get().getAccountId()).getBytes());
        header.setIdentificationCode(identificationCode);
        header.setRequestTime(System.currentTimeMillis());
        header.setAccNo(this.dataSource.getAcctNo());
        // 币种以数据源为准
        header.setCurrency(this.dataSource.getCurrency());
        return header;
    }

    /**
     * 格式化金额为指令要求
     * @param amount
     * @return
     */
    protected final String transAmount(BigDecimal amount){
        // Null passes through as null. Otherwise the amount is rounded half-up to two places, so
        // 12.345 becomes "12.35" and 10 becomes "10.00".
        if (amount==null){
            return null;
        }
        return amount.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
    }

    /**
     * 格式化汇率为指令要求
     * @param exchangeRate
     * @return
     */
    protected final String transExchangeRate(BigDecimal exchangeRate) {
        // Same null rule. Otherwise the rate is rounded half-up to six places, so 6.4512345
        // becomes "6.451235".
        if (exchangeRate==null){
            return null;
        }
        return exchangeRate.setScale(6, BigDecimal.ROUND_HALF_UP).toString();
    }

    protected IEBRequestDataSource getDataSource(){
        return this.dataSource;
    }

}
