/*
 * Commits two agent-pay bills against the loaded bank data, then runs the sync task for the paying
 * account and checks the outcome of each entry. Bill 43701 pays 300 split into 100 and 200, while
 * bill 43702 claims 500 over the same two entries, so only 43701 passes the amount check. Of
 * 43701's entries, the one to the held account succeeds and the one to the unknown account fails.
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

/** J3 commit and J4 sync of a two-entry bank agent-pay bill, as bin/host runs them. */
class BankAgentPayCommitTest {

    private static final String DATA = "{"
            + "\"bos_org\":[{\"id\":43501,\"number\":\"O43501\"}],"
            + "\"bd_currency\":[{\"id\":43502,\"number\":\"CNY\"}],"
            + "\"bd_finorginfo\":[{\"id\":43503,\"name\":\"B43503\"}],"
            + "\"bd_accountbanks\":[{\"id\":43510,\"bankaccountnumber\":\"6243500001\",\"bank\":43503,"
            + "\"currency\":[43502],\"company\":43501,\"acctstatus\":\"normal\"}],"
            + "\"bank_account\":[{\"accno\":\"6243500001\",\"currency\":\"CNY\",\"balance\":1000},"
            + "{\"accno\":\"6243500002\",\"currency\":\"CNY\",\"balance\":0}],"
            + "\"cas_agentpaybill\":[{\"id\":43601,\"billstatus\":\"E\"},{\"id\":43602,\"billstatus\":\"E\"}],"
            + "\"bei_bankagentpay\":["
            + bill(43701, 43601, 300, 100, 200)
            + "," + bill(43702, 43602, 500, 100, 200) + "]}";

    /** An audited bill paying 6243500002 (held by the bank) and 6243599999 (unknown to it). */
    private static String bill(long id, long srcId, int amount, int first, int second) {
        return "{\"id\":" + id + ",\"billno\":\"BA" + id + "\",\"billstatus\":\"A\",\"company\":43501,"
                + "\"accountbank\":43510,\"currency\":43502,\"amount\":" + amount + ",\"paystate\":\"OP\","
                + "\"sourcebillid\":" + srcId + ",\"entrys\":["
                + "{\"payeeacct\":\"6243500002\",\"payeename\":\"P1\",\"recamount\":" + first + ",\"status\":\"OP\"},"
                + "{\"payeeacct\":\"6243599999\",\"payeename\":\"P2\",\"recamount\":" + second + ",\"status\":\"OP\"}]}";
    }

    private static BigDecimal balance(String accNo) {
        return BusinessDataServiceHelper.loadSingle("bank_account", "balance",
                new QFilter("accno", "=", accNo).toArray()).getBigDecimal("balance");
    }

    @Test
    void commitsEachEntryAndSyncsTheBankOutcome() throws Exception {
        Host.load(DATA);
        // The audit runs before the commit; its output is not checked.
        Host.run("op", "bei_bankagentpay", "audit", "43701", "43702");

        String out = Host.run("op", "bei_bankagentpay", "commitbe", "43701", "43702");

        // 43702 is refused because 500 differs from the entry sum of 100 + 200 = 300, and it stays
        // in OP.
        assertTrue(out.contains("error 43702: 付款金额不等于分录金额之和，请检查。"), out);
        assertEquals("BP", BusinessDataServiceHelper.loadSingle(43701L, "bei_bankagentpay").getString("paystate"));
        assertEquals("OP", BusinessDataServiceHelper.loadSingle(43702L, "bei_bankagentpay").getString("paystate"));
        // The held payee already shows the 100 right after the commit, before any sync.
        assertEquals(0, balance("6243500002").compareTo(new BigDecimal("100")));

        // The task is given the paying account number shared by both bills.
        Host.run("task", "kd.tmc.bei.business.task.BankAgentPayBillSyncTask", "bankaccountnumber=6243500001");

        // After the sync the bill is PS, with one entry TS and the other TF, and the failed entry
        // carries the bank's message.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(43701L, "bei_bankagentpay");
        assertEquals("PS", bill.getString("paystate"));
        assertEquals("TS", bill.getDynamicObjectCollection("entrys").get(0).getString("status"));
        assertEquals("TF", bill.getDynamicObjectCollection("entrys").get(1).getString("status"));
        assertEquals("收款账号6243599999不存在。", bill.getDynamicObjectCollection("entrys").get(1).getString("bankreturnmsg"));
        // 900 is 1000 less the 100 of the entry that succeeded; the failed 200 is not taken.
        assertEquals(0, balance("6243500001").compareTo(new BigDecimal("900")));
    }
}
