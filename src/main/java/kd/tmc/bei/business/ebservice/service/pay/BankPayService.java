package kd.tmc.bei.business.ebservice.service.pay;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.bei.business.ebservice.request.LinkPayRequestBuilder;
import kd.tmc.bei.business.ebservice.request.OverseaPayRequestBuilder;
import kd.tmc.bei.business.ebservice.request.PayRequestBuilder;
import kd.tmc.bei.business.ebservice.request.datasource.bankpay.BankPayRequestDataSource;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

/**
 * 银行付款单提交银行：一个批次（同一账户、币别、跨境及联动支付标识，见 BankBillMergeHandler）一个请求，
 * 每张单据一笔付款。
 * <p>
 * The pay request of every bank bill service (pay, agent pay, up/down transfer): header accNo is
 * the paying account (the parent account for link pay), currency the currency number, bizType
 * "pay" ("overseaPay" cross-border, "linkpay" link pay); body batchSeqID, totalCount, totalAmount
 * and details[] of detailSeqID (the bill or entry id), amount ("0.00" text), recAccNo, recAccName,
 * recBankName. A batch is known to the bank by header accNo and batchSeqID together.
 * <p>
 * The bank answers a pay request (and a pay query, see BankPayQueryService) with the body
 * <pre>
 * {"details": [{"detailSeqID": "1001",         the detail of the request
 *               "ebStatus": "BANK_SUCCESS",     EbStatus name: BANK_SUCCESS paid (TS), BANK_FAIL failed (TF),
 *                                               any other name still at the bank (BP), empty or absent
 *                                               accepted, not handled yet (state kept)
 *               "ebStatusMsg": "...",           the bank's message, kept as bankreturnmsg
 *               "bankDetailSeqID": "..."}]}     the bank's reference of the payment, also the
 *                                               payBankDetailSeqID of its transaction details; kept as
 *                                               statementrefno (pay bill) or the entry's bankcheckflag
 * </pre>
 * Details may be left out of a pay answer (they stay OS). A refusal of the whole batch is an
 * error answer of the gateway.
 */
public class BankPayService extends AbstractBankPayService {

    public BankPayService(List<DynamicObject> bills, boolean isBankPay) {
        super(bills, null, isBankPay);
    }

    @Override
    protected IEBRequestBuilder createRequestBuilder(BankPayRequestDataSource dataSource) {
        // One request per batch, so the first bill decides the request kind for all of them. Per
        // the class comment, the link-pay and cross-border flags match across a batch.
        DynamicObject bill = bills.get(0);
        // Link pay is checked first, so a bill that is both link pay and cross-border goes as link
        // pay.
        if (bill.getBoolean("islinkpay")) {
            return new LinkPayRequestBuilder(dataSource, false);
        }
        if (bill.getBoolean("istranspay")) {
            return new OverseaPayRequestBuilder(dataSource, false);
        }
        // isprivatepay is read from the first bill only.
        return new PayRequestBuilder(bill.getBoolean("isprivatepay") ? "pay_for_person" : "pay_for_company", dataSource, false);
    }

    @Override
    protected PayDetail buildPayDetail(DynamicObject row) {
        // Here the row is the bill itself: one payment per bill, carrying its own payee fields.
        return newPayDetail(row, row.getBigDecimal("amount"), row.getString("payeeacct"), row.getString("payeename"),
                row.getString("payeebank"));
    }
}
