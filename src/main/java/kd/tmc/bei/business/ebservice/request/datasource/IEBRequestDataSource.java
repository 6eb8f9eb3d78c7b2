package kd.tmc.bei.business.ebservice.request.datasource;

import java.util.List;

import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

/**
 * <p>
 *     接口请求数据源：请求头的账号、币种，以及付款批次与明细
 * </p>
 */
public interface IEBRequestDataSource {

    /**
     * 请求头账号
     */
    String getAcctNo();

    /**
     * 币种编码
     */
    String getCurrency();

    /**
     * 批次流水号
     */
    String getBatchSeqId();

    /**
     * 批次业务编号
     */
    String getBatchBizNo();

    /**
     * 付款明细
     */
    List<PayDetail> getPayDetail();
}
