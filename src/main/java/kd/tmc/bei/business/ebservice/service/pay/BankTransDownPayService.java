/*
 * Submits a bank transfer-down bill through the base class's flow, with the pay_for_transdown
 * request type and each entry paid to its sub-account.
 */
package kd.tmc.bei.business.ebservice.service.pay;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.bei.business.ebservice.request.PayRequestBuilder;
import kd.tmc.bei.business.ebservice.request.datasource.bankpay.BankPayRequestDataSource;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

/**
 * 银行下拨单提交银行：由单据银行账户（母账户）向每条分录的下级账户 subacct 付款 transamt，请求与应答见 BankPayService
 */
public class BankTransDownPayService extends AbstractBankPayService {

    public BankTransDownPayService(List<DynamicObject> bills, boolean isBankPay) {
        super(bills, null, isBankPay);
    }

    @Override
    protected IEBRequestBuilder createRequestBuilder(BankPayRequestDataSource dataSource) {
        return new PayRequestBuilder("pay_for_transdown", dataSource, false);
    }

    @Override
    protected PayDetail buildPayDetail(DynamicObject row) {
        // The payee is read from the subacct account object, so subacct must be set on every entry
        // sent.
        return newPayDetail(row, row.getBigDecimal("transamt"), row.getDynamicObject("subacct"));
    }
}
