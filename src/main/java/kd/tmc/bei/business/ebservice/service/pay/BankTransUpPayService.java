package kd.tmc.bei.business.ebservice.service.pay;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.bei.business.ebservice.request.PayRequestBuilder;
import kd.tmc.bei.business.ebservice.request.datasource.bankpay.BankPayRequestDataSource;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

/**
 * 银行上划单一条分录提交银行：由分录的下级账户 subacct 向单据银行账户（母账户）付款 transamt，每条分录单独一个请求，
 * 请求与应答见 BankPayService
 */
public class BankTransUpPayService extends AbstractBankPayService {

    /**
     * 分录在途状态
     */
    private static final List<String> IN_FLIGHT = Arrays.asList(BeBillStatusEnum.OS.getValue(),
            BeBillStatusEnum.BP.getValue(), BeBillStatusEnum.NC.getValue(), BeBillStatusEnum.OF.getValue());

    /**
     * Always one bill. The entry picks the single payment this service sends.
     */
    public BankTransUpPayService(DynamicObject bill, DynamicObject entry, boolean isBankPay) {
        super(Collections.singletonList(bill), entry, isBankPay);
    }

    /**
     * The entries share the bill's serial number as batch id (each under its own sub-account), so
     * it is kept while another entry of the bill is still at the bank and renewed otherwise.
     */
    @Override
    protected String nextBatchSeqId() {
        DynamicObject bill = bills.get(0);
        // Reads the raw status of every entry of the bill. This runs before the current entry is
        // marked OS, so its own OP state does not count.
        boolean inFlight = bill.getDynamicObjectCollection("entrys").stream()
                .anyMatch(row -> IN_FLIGHT.contains(row.getString("status")));
        String serialNumber = bill.getString("serialnumber");
        // With no serial number on the bill, a fresh id is made even while other entries are in
        // flight.
        return inFlight && serialNumber != null ? serialNumber : super.nextBatchSeqId();
    }

    @Override
    protected IEBRequestBuilder createRequestBuilder(BankPayRequestDataSource dataSource) {
        return new PayRequestBuilder("pay_for_transup", dataSource, false);
    }

    @Override
    protected PayDetail buildPayDetail(DynamicObject row) {
        // The payee is the bill's parent account (accountbank). The payer side is the entry's
        // sub-account.
        return newPayDetail(row, row.getBigDecimal("transamt"), bills.get(0).getDynamicObject("accountbank"));
    }
}
