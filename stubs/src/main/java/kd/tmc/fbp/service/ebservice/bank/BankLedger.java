package kd.tmc.fbp.service.ebservice.bank;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Data;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Bank gateway stand-in: the stand-in bank's books: its accounts (bank_account) and the
 * transactions booked on them (bank_transaction), kept in the host's database.
 */
public final class BankLedger {
    private BankLedger() {
    }

    /** The account the bank holds under this number, or null. */
    public static DynamicObject account(String accNo) {
        return accNo == null ? null
                : BusinessDataServiceHelper.loadSingle("bank_account", null, new QFilter("accno", "=", accNo).toArray());
    }

    /** Books amount on the account (debit "D" lowers, credit "C" raises its balance); returns the transaction. */
    public static DynamicObject book(DynamicObject account, String direction, BigDecimal amount, DynamicObject opposite,
                                     String oppName, String bankDetailSeqId, String remark) {
        BigDecimal balance = account.getBigDecimal("balance");
        account.set("balance", "D".equals(direction) ? balance.subtract(amount) : balance.add(amount));
        DynamicObject trans = BusinessDataServiceHelper.newDynamicObject("bank_transaction");
        trans.set("accno", account.getString("accno"));
        trans.set("currency", account.getString("currency"));
        trans.set("transtime", new Date());
        trans.set("direction", direction);
        trans.set("amount", amount);
        trans.set("balance", account.getBigDecimal("balance"));
        trans.set("oppaccno", opposite == null ? null : opposite.getString("accno"));
        trans.set("oppname", opposite == null ? oppName : opposite.getString("name"));
        trans.set("oppbankname", opposite == null ? null : opposite.getString("bankname"));
        trans.set("bankdetailseqid", bankDetailSeqId);
        trans.set("remark", remark);
        Data.save(new DynamicObject[]{account, trans});
        trans.set("uniqueseq", "T" + trans.getPkValue());
        Data.save(new DynamicObject[]{trans});
        return trans;
    }
}
