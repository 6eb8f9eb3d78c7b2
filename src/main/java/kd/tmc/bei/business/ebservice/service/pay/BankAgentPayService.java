/*
 * Submits a bank agent-pay bill through the base class's flow, supplying only the request type and
 * each entry's payee and amount.
 */
package kd.tmc.bei.business.ebservice.service.pay;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.bei.business.ebservice.request.PayRequestBuilder;
import kd.tmc.bei.business.ebservice.request.datasource.bankpay.BankPayRequestDataSource;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

/**
 * 银行代发单提交银行：每条分录一笔付款（收款人 payeeacct/payeename/payeebank，金额 recamount），请求与应答见 BankPayService
 */
public class BankAgentPayService extends AbstractBankPayService {

    public BankAgentPayService(List<DynamicObject> bills, boolean isBankPay) {
        // No single entry is passed; the base class picks the rows to send.
        super(bills, null, isBankPay);
    }

    @Override
    protected IEBRequestBuilder createRequestBuilder(BankPayRequestDataSource dataSource) {
        // Always the pay_for_agent request, whatever flags the bill carries.
        return new PayRequestBuilder("pay_for_agent", dataSource, false);
    }

    @Override
    protected PayDetail buildPayDetail(DynamicObject row) {
        // The payee's account, name and bank are plain text fields on the entry.
        return newPayDetail(row, row.getBigDecimal("recamount"), row.getString("payeeacct"), row.getString("payeename"),
                row.getString("payeebank"));
    }
}
