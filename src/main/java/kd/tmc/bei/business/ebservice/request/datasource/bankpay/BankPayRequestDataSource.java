/*
 * Supplies request builders with the values for one batch. The account, batch sequence id and
 * details are fixed at construction. The currency, batch business number and linkage-pay parent
 * and child accounts are read from the first bill on every call.
 */
package kd.tmc.bei.business.ebservice.request.datasource.bankpay;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.bei.business.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

/**
 * 银行单据（付款、代发、上划、下拨）一个批次的请求数据源。币种、批次业务编号及联动支付的母子账户取批次的首张单据，
 * 同一批次的单据由 BankBillMergeHandler 归类，这些字段相同。
 */
public class BankPayRequestDataSource implements IEBRequestDataSource {

    /**
     * Fields are read from this bill only when requested, so edits made to it before a request is
     * built are reflected.
     */
    private final DynamicObject bill;
    private final String acctNo;
    private final String batchSeqId;
    private final List<PayDetail> payDetails;

    /**
     * @param bill       批次的首张单据
     * @param acctNo     请求头账号（付款账号）
     * @param batchSeqId 批次流水号
     * @param payDetails 付款明细，查询类请求不需要
     */
    public BankPayRequestDataSource(DynamicObject bill, String acctNo, String batchSeqId, List<PayDetail> payDetails) {
        this.bill = bill;
        this.acctNo = acctNo;
        this.batchSeqId = batchSeqId;
        this.payDetails = payDetails;
    }

    @Override
    public String getAcctNo() {
        return acctNo;
    }

    @Override
    public String getCurrency() {
        // The currency code is the number of the bill's currency.
        return bill.getString("currency.number");
    }

    @Override
    public String getBatchSeqId() {
        return batchSeqId;
    }

    @Override
    public String getBatchBizNo() {
        // The first bill's billno serves as the batch business number.
        return bill.getString("billno");
    }

    @Override
    public List<PayDetail> getPayDetail() {
        return payDetails;
    }

    /**
     * 联动支付母账户
     */
    public String getParentAcct() {
        // The bank account number of the bill's parent account link.
        return bill.getString("parentacctbank.bankaccountnumber");
    }

    /**
     * 联动支付子账户
     */
    public String getChildAcct() {
        return bill.getString("childacctbank.bankaccountnumber");
    }
}
