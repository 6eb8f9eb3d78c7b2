/*
 * Commits bank payment bills against the loaded bank data and checks which ones pass and what
 * money moves. Three bills from account 41410 are committed together. The two whose sources are in
 * status E go through in one batch, and the one whose source is in status C is refused. A fourth
 * bill, from an account the bank does not hold, then fails to submit on its own.
 */
package kd.tmc.bei.business.opservice.bankpay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** J1 commit of bank payment bills, as bin/host runs it. */
class BankPayBillCommitTest {

    /**
     * Payer 6241400001 holds 1000 and payee 6241400002 holds 0 at the bank; 6241409999 has no
     * bank_account row.
     */
    private static final String DATA = "{"
            + "\"bos_org\":[{\"id\":41401,\"number\":\"O41401\"}],"
            + "\"bd_currency\":[{\"id\":41402,\"number\":\"CNY\"}],"
            + "\"bd_finorginfo\":[{\"id\":41403,\"name\":\"B41403\"}],"
            + "\"bd_accountbanks\":[" + acct(41410, "6241400001") + "," + acct(41411, "6241409999") + "],"
            + "\"bank_account\":[{\"id\":41441,\"accno\":\"6241400001\",\"currency\":\"CNY\",\"balance\":1000},"
            + "{\"id\":41442,\"accno\":\"6241400002\",\"currency\":\"CNY\",\"balance\":0}],"
            + "\"cas_paybill\":[{\"id\":41421,\"billstatus\":\"E\"},{\"id\":41422,\"billstatus\":\"E\"},"
            + "{\"id\":41423,\"billstatus\":\"C\"},{\"id\":41424,\"billstatus\":\"E\"}],"
            + "\"bei_bankpaybill\":[" + bill(41431, 41421, 41410, 300) + "," + bill(41432, 41422, 41410, 200) + ","
            + bill(41433, 41423, 41410, 100) + "," + bill(41434, 41424, 41411, 50) + "]}";

    /**
     * Accounts differ only in id and number.
     */
    private static String acct(long id, String accNo) {
        return "{\"id\":" + id + ",\"bankaccountnumber\":\"" + accNo + "\",\"bank\":41403,\"currency\":[41402],"
                + "\"company\":41401,\"acctstatus\":\"normal\"}";
    }

    /** An audited bill in pay state OP paying 6241400002; account 41411 (6241409999) is not held by the bank. */
    private static String bill(long id, long srcId, long acctId, int amount) {
        return "{\"id\":" + id + ",\"billno\":\"BP" + id + "\",\"billstatus\":\"C\",\"bankpaystate\":\"OP\","
                + "\"company\":41401,\"srcbilltype\":\"cas_paybill\",\"sourcebillid\":" + srcId + ","
                + "\"accountbank\":" + acctId + ",\"currency\":41402,\"amount\":" + amount + ","
                + "\"payeename\":\"Payee\",\"payeeacct\":\"6241400002\"}";
    }

    private static DynamicObject bill(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "bei_bankpaybill");
    }

    private static BigDecimal balance(String accNo) {
        return BusinessDataServiceHelper.loadSingle("bank_account", "balance",
                new QFilter("accno", "=", accNo).toArray()).getBigDecimal("balance");
    }

    @Test
    void commitsTwoBillsInOneBatchAndRefusesOneWhoseSourceIsNotInProcess() throws Exception {
        Host.load(DATA);

        String out = Host.run("op", "bei_bankpaybill", "commitbe", "41431", "41432", "41433");

        // Source 41423 is in status C rather than E, so 41433 is refused and stays in OP.
        assertTrue(out.contains("error 41433: 上游付款单据不存在或状态不为银企处理中, 不能提交银企。"), out);
        assertTrue(out.contains("successPkIds: [41431, 41432]"), out);
        assertEquals("OP", bill(41433).getString("bankpaystate"));
        DynamicObject first = bill(41431);
        assertEquals("BP", first.getString("bankpaystate"));
        assertEquals("BP", bill(41432).getString("bankpaystate"));
        // The two committed bills share one batchseqid, which shows they went to the bank in one
        // batch.
        assertEquals(first.getString("batchseqid"), bill(41432).getString("batchseqid"));
        // 1000 − 300 − 200 = 500 is left on the payer, and 0 + 300 + 200 = 500 lands on the payee.
        assertEquals(0, balance("6241400001").compareTo(new BigDecimal("500")));
        assertEquals(0, balance("6241400002").compareTo(new BigDecimal("500")));

        // a payer the bank does not hold: the bank refuses the batch, the bill fails to submit
        out = Host.run("op", "bei_bankpaybill", "commitbe", "41434");

        // The bank's message is prefixed with the bill number, and no id is reported as
        // successful.
        assertTrue(out.contains("error 41434: BP41434:付款账号6241409999不存在。") && out.contains("successPkIds: []"), out);
        // SF marks the bank's refusal, whereas the bill refused over its source stayed in OP.
        assertEquals("SF", bill(41434).getString("bankpaystate"));
    }
}
