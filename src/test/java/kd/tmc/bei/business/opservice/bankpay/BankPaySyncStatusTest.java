/*
 * Brings bank outcomes onto committed bank payment bills by three routes on the same data: the
 * syncstatus operation, the sync task for a paying account, and the RPC sync by source ids. The
 * fixture covers a normal payment of 300 from a balance of 1000 and a payment of 5000 from the
 * same account. It also has a linked payment of 200 from child account 6241600004 under parent
 * 6241600003, and a bill that is never committed.
 */
package kd.tmc.bei.business.opservice.bankpay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** J4 sync of bank payment bills (operation, task, RPC), including a linked pay, as bin/host runs them. */
class BankPaySyncStatusTest {

    private static final String DATA = "{"
            + "\"bos_org\":[{\"id\":41601,\"number\":\"O41601\"}],"
            + "\"bd_currency\":[{\"id\":41602,\"number\":\"CNY\"}],"
            + "\"bd_finorginfo\":[{\"id\":41603,\"name\":\"B41603\"}],"
            + "\"bd_accountbanks\":[" + acct(41610, "6241600001") + "," + acct(41611, "6241600003") + ","
            + acct(41612, "6241600004") + "],"
            + "\"bank_account\":[{\"id\":41641,\"accno\":\"6241600001\",\"currency\":\"CNY\",\"balance\":1000},"
            + "{\"id\":41642,\"accno\":\"6241600002\",\"currency\":\"CNY\",\"balance\":0},"
            + "{\"id\":41643,\"accno\":\"6241600003\",\"currency\":\"CNY\",\"balance\":0},"
            + "{\"id\":41644,\"accno\":\"6241600004\",\"currency\":\"CNY\",\"balance\":800}],"
            + "\"cas_paybill\":[{\"id\":41621,\"billstatus\":\"E\"},{\"id\":41622,\"billstatus\":\"E\"},"
            + "{\"id\":41623,\"billstatus\":\"E\"},{\"id\":41624,\"billstatus\":\"E\"}],"
            + "\"bei_bankpaybill\":[" + bill(41631, 41621, 41610, 300, "") + "," + bill(41632, 41622, 41610, 5000, "") + ","
            + bill(41633, 41623, 41612, 200, ",\"islinkpay\":true,\"parentacctbank\":41611,\"childacctbank\":41612") + ","
            + bill(41634, 41624, 41610, 100, "") + "]}";

    /**
     * All accounts share bank, currency and company; 6241600002, the common payee, is held by the
     * bank but has no bd_accountbanks entry.
     */
    private static String acct(long id, String accNo) {
        return "{\"id\":" + id + ",\"bankaccountnumber\":\"" + accNo + "\",\"bank\":41603,\"currency\":[41602],"
                + "\"company\":41601,\"acctstatus\":\"normal\"}";
    }

    /** An audited bill in pay state OP paying 6241600002. */
    private static String bill(long id, long srcId, long acctId, int amount, String more) {
        // more is pasted into the JSON verbatim, so it must be empty or start with a comma.
        return "{\"id\":" + id + ",\"billno\":\"BP" + id + "\",\"billstatus\":\"C\",\"bankpaystate\":\"OP\","
                + "\"company\":41601,\"srcbilltype\":\"cas_paybill\",\"sourcebillid\":" + srcId + ","
                + "\"accountbank\":" + acctId + ",\"currency\":41602,\"amount\":" + amount + ","
                + "\"payeename\":\"Payee\",\"payeeacct\":\"6241600002\"" + more + "}";
    }

    private static DynamicObject bill(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "bei_bankpaybill");
    }

    private static BigDecimal balance(String accNo) {
        return BusinessDataServiceHelper.loadSingle("bank_account", "balance",
                new QFilter("accno", "=", accNo).toArray()).getBigDecimal("balance");
    }

    @Test
    void bringsTheBankOutcomeOntoCommittedBills() throws Exception {
        Host.load(DATA);
        // 41631 and 41632 are committed together, and the linked bill is committed alone.
        Host.run("op", "bei_bankpaybill", "commitbe", "41631", "41632");
        Host.run("op", "bei_bankpaybill", "commitbe", "41633");

        Host.run("op", "bei_bankpaybill", "syncstatus", "41631", "41633");

        assertEquals("TS", bill(41631).getString("bankpaystate"));
        // 41632 was left out of the sync, so it stays BP.
        assertEquals("BP", bill(41632).getString("bankpaystate"));
        DynamicObject linked = bill(41633);
        assertEquals("TS", linked.getString("bankpaystate"));
        assertTrue(linked.getDate("paytime") != null);
        // 800 − 200 = 600 on the child account, while the parent stays at 0, so the linked payment
        // takes the money from the child.
        assertEquals(0, balance("6241600004").compareTo(new BigDecimal("600")));
        assertEquals(0, balance("6241600003").compareTo(BigDecimal.ZERO));

        // The task is given only the paying account number and still reaches 41632, which the
        // operation skipped.
        Host.run("task", "kd.tmc.bei.business.task.BankPayBillSyncTask", "bankaccountnumber=6241600001");

        DynamicObject shortOfFunds = bill(41632);
        assertEquals("TF", shortOfFunds.getString("bankpaystate"));
        // 5000 is more than the 1000 the account started with, and the bank rejects the payment
        // for short funds.
        assertEquals("付款账号余额不足。", shortOfFunds.getString("bankreturnmsg"));

        // The call's output is a JSON string that itself holds the array, so it is parsed twice;
        // results come in the order of the source ids.
        JSONArray infos = JSON.parseArray(JSON.parseObject(
                Host.run("call", "kd.tmc.bei.business.ebservice.rpc.EBPayRpcApiImpl", "sync", "bei_bankpaybill", "[41621,41622]"),
                String.class));
        assertEquals("TS", infos.getJSONObject(0).getString("bankPayStatus"));
        assertEquals("TF", infos.getJSONObject(1).getString("bankPayStatus"));
        // payBillId carries the source id 41622, not the bank bill id 41632.
        assertEquals(41622L, infos.getJSONObject(1).getLongValue("payBillId"));
    }

    @Test
    void refusesBillsNotInFlight() throws Exception {
        Host.load(DATA);

        String out = Host.run("op", "bei_bankpaybill", "syncstatus", "41634");

        // 41634 was never committed and is still OP, which sync refuses.
        assertTrue(out.contains("error 41634: 准备提交状态不允许同步状态。"), out);
    }
}
