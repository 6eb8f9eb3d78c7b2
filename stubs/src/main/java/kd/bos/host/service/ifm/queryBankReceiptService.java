package kd.bos.host.service.ifm;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Internal bank stand-in: the receipt query service (tmc/ifm queryBankReceiptService); answers the
 * numbers of the receipts the internal bank recorded (ifm_bankreceipt) for pay or receipt bills.
 */
public class queryBankReceiptService {

    /** The receipt numbers recorded for these cas_paybill (isPay) or cas_recbill ids. */
    public List<String> getBankReceipts(Set<Long> billIds, boolean isPay) {
        return QueryServiceHelper.query("ifm_bankreceipt", "receiptno", new QFilter[]{
                new QFilter("sourcebilltype", "=", isPay ? "cas_paybill" : "cas_recbill"),
                new QFilter("sourcebillid", "in", billIds)})
                .stream().map(r -> r.getString("receiptno")).collect(Collectors.toList());
    }
}
