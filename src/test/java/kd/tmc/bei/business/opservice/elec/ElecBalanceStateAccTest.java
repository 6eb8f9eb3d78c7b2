/*
 * Exercises per-account balance reconciliation end to end by seeding records with Host.load,
 * running operations and facade calls through Host.run, and reading results back with Query.find.
 * The main test walks a query on bei_queryelecbalance_acc, then commitbe, syncstatus and feedback
 * on the resulting bei_elecbalancestate_acc rows, checking each bankstatus step from OP through OS
 * to OC. Other tests cover refusal messages, an account excluded because its lock is already held,
 * a status sync naming an account with no record, and one bank request for two banks of one
 * category. Each test loads its own ids, so the tests share no fixtures.
 */
package kd.tmc.bei.business.opservice.elec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.service.ebservice.bank.Reconciliations;
import kd.tmc.fbp.service.ebservice.bank.StandInBank;

/** J24: per-account balance reconciliation: query, commit to the bank, feedback and status sync, as bin/host runs them. */
class ElecBalanceStateAccTest {

    /**
     * Builds a bd_accountbanks record whose bank 104003, currency 104002 and company 104001 match
     * the first test's seeded records, with status normal and the bank interface enabled.
     */
    private static String account(long id, String accNo) {
        return "{\"id\":" + id + ",\"bankaccountnumber\":\"" + accNo + "\",\"bank\":104003,\"currency\":[104002],\"company\":104001,"
                + "\"acctstatus\":\"normal\",\"issetbankinterface\":true}";
    }

    /**
     * Builds a bank_reconciliation record for month 202502 in currency C104; the commit test
     * reuses it and swaps the currency number with replace.
     */
    private static String reconciliation(long id, String accNo, String stateNo) {
        return "{\"id\":" + id + ",\"accno\":\"" + accNo + "\",\"currency\":\"C104\",\"month\":\"202502\",\"stateno\":\"" + stateNo + "\"}";
    }

    /**
     * Returns the first state row whose accountbank is the given account id; get(0) throws when
     * the query finds none, so use it only where a row must exist.
     */
    private static DynamicObject state(long accountId) {
        return Query.find("bei_elecbalancestate_acc", new QFilter("accountbank", "=", accountId).toArray()).get(0);
    }

    /**
     * Runs an operation on one state row by primary key and returns the host's text output, which
     * callers check for the "success: true" prefix.
     */
    private static String run(String opKey, DynamicObject state) throws Exception {
        return Host.run("op", "bei_elecbalancestate_acc", opKey, String.valueOf(state.getPkValue()));
    }

    @Test
    void queriesCommitsFeedsBackAndSyncs() throws Exception {
        // Both accounts belong to bank 104003, whose bank_cate is 104009, so their state rows
        // should carry banktype 104009. The bank balances 300 and 400 become each row's amount.
        Host.load("{\"bos_org\":[{\"id\":104001}],\"bd_currency\":[{\"id\":104002,\"number\":\"C104\"}],"
                + "\"bd_bankcgsetting\":[{\"id\":104009,\"number\":\"BC104\"}],\"bd_finorginfo\":[{\"id\":104003,\"bank_cate\":104009}],"
                + "\"bd_accountbanks\":[" + account(104004, "6210400001") + "," + account(104005, "6210400002") + "],"
                + "\"bank_account\":[{\"accno\":\"6210400001\",\"currency\":\"C104\",\"balance\":300,\"frozen\":0},"
                + "{\"accno\":\"6210400002\",\"currency\":\"C104\",\"balance\":400,\"frozen\":0}],"
                + "\"bank_reconciliation\":[" + reconciliation(104006, "6210400001", "ST104A") + ","
                + reconciliation(104007, "6210400002", "ST104B") + "],"
                + "\"bei_queryelecbalance_acc\":[{\"id\":104008,\"accountbank\":[104004,104005],\"startmonth\":\"2025-01-01\",\"endmonth\":\"2025-03-01\"}]}");

        // The query window runs from January to March 2025, which contains the reconciliations'
        // month 202502, so both accounts get a state row.
        String out = Host.run("op", "bei_queryelecbalance_acc", "queryelecbalance", "104008");

        assertTrue(out.startsWith("success: true"), out);
        DynamicObject first = state(104004L);
        assertEquals("OP", first.getString("bankstatus"));
        assertEquals("ST104A", first.getString("stateno"));
        // compareTo is used instead of equals so that a stored 300.00 still matches 300 despite
        // the different BigDecimal scale.
        assertEquals(0, first.getBigDecimal("amount").compareTo(new BigDecimal("300")));
        assertEquals(104009L, first.getLong("banktype"));

        // first was read before the commit. run uses only its key, so later checks re-read the row
        // with state() to see the persisted status.
        assertTrue(run("commitbe", first).startsWith("success: true"));
        assertEquals("OS", state(104004L).getString("bankstatus"));
        assertEquals("Y", state(104004L).getString("matchresult"));
        assertTrue(run("syncstatus", first).startsWith("success: true"));
        assertEquals("OC", state(104004L).getString("bankstatus"));

        DynamicObject second = state(104005L);
        // feedback on the second row goes straight from OP to OC without a commit, and marks
        // reconciliation 104007 OTHER_COMPLETED.
        assertTrue(run("feedback", second).startsWith("success: true"));
        assertEquals("OC", state(104005L).getString("bankstatus"));
        assertEquals("OTHER_COMPLETED", Query.find("bank_reconciliation", new QFilter("id", "=", 104007L).toArray()).get(0)
                .getString("status"));
    }

    @Test
    void refusesAQueryOverTwelveMonthsAndACommitOfASubmittedRow() throws Exception {
        // The query runs from mid-January 2024 to January 2025 and must be refused for spanning
        // more than twelve months. The state row already sits in OS, a status commitbe refuses.
        Host.load("{\"bei_queryelecbalance_acc\":[{\"id\":104101,\"startmonth\":\"2024-01-15\",\"endmonth\":\"2025-01-01\"}],"
                + "\"bei_elecbalancestate_acc\":[{\"id\":104102,\"bankstatus\":\"OS\"}]}");

        String out = Host.run("op", "bei_queryelecbalance_acc", "queryelecbalance", "104101");
        assertTrue(out.contains("error 104101: 开始月与结束月之间不允许超过12个月。"), out);

        out = Host.run("op", "bei_elecbalancestate_acc", "commitbe", "104102");
        assertTrue(out.contains("error 104102: 只能将银行接收状态为“未提交”、“对账失败”或“对账异常”的数据提交银企。"), out);
    }

    @Test
    void groupsTheAccountsOfOneBankCategoryUnderItsNumber() throws Exception {
        // Two banks share bank category BC24A, each holding one account in currency C24A, and both
        // are queried for February 2025 only.
        Host.load("{\"bos_org\":[{\"id\":24001501}],\"bd_currency\":[{\"id\":24001502,\"number\":\"C24A\"}],"
                + "\"bd_bankcgsetting\":[{\"id\":24001503,\"number\":\"BC24A\"}],"
                + "\"bd_finorginfo\":[{\"id\":24001504,\"number\":\"BANK24A\",\"bank_cate\":24001503},"
                + "{\"id\":24001505,\"number\":\"BANK24B\",\"bank_cate\":24001503}],"
                + "\"bd_accountbanks\":[{\"id\":24001506,\"bankaccountnumber\":\"8824001506\",\"bank\":24001504,\"currency\":[24001502],"
                + "\"company\":24001501,\"acctstatus\":\"normal\",\"issetbankinterface\":true},"
                + "{\"id\":24001507,\"bankaccountnumber\":\"8824001507\",\"bank\":24001505,\"currency\":[24001502],"
                + "\"company\":24001501,\"acctstatus\":\"normal\",\"issetbankinterface\":true}],"
                + "\"bank_account\":[{\"accno\":\"8824001506\",\"currency\":\"C24A\",\"balance\":300,\"frozen\":0},"
                + "{\"accno\":\"8824001507\",\"currency\":\"C24A\",\"balance\":400,\"frozen\":0}],"
                + "\"bank_reconciliation\":[{\"id\":24001508,\"accno\":\"8824001506\",\"currency\":\"C24A\",\"month\":\"202502\",\"stateno\":\"24ST1506\"},"
                + "{\"id\":24001509,\"accno\":\"8824001507\",\"currency\":\"C24A\",\"month\":\"202502\",\"stateno\":\"24ST1507\"}],"
                + "\"bei_queryelecbalance_acc\":[{\"id\":24001510,\"accountbank\":[24001506,24001507],\"startmonth\":\"2025-02-01\","
                + "\"endmonth\":\"2025-02-01\"}]}");
        // another query of bank category BC24A in currency C24A holds the second account
        assertTrue(MutexServiceHelper.request("8824001507", "bd_accountbanks", "op_balancestate_acc_BC24A;C24A"));
        // finally releases the lock even when an assertion fails, so it cannot carry over into
        // later tests.
        try {
            String out = Host.run("op", "bei_queryelecbalance_acc", "queryelecbalance", "24001510");

            // The query still succeeds: the free account gets its state row and the locked account
            // gets none.
            assertTrue(out.startsWith("success: true"), out);
            assertEquals("24ST1506", state(24001506L).getString("stateno"));
            assertTrue(Query.find("bei_elecbalancestate_acc", new QFilter("accountbank", "=", 24001507L).toArray()).isEmpty());
        } finally {
            MutexServiceHelper.release("8824001507", "bd_accountbanks", "op_balancestate_acc_BC24A;C24A");
        }
    }

    @Test
    void aStatusSyncAlsoNamingAnAccountNotHeldHereUpdatesTheOthers() throws Exception {
        // Shared JSON tail giving both reconciliations month 202502, currency C2505, status
        // SUBMITTED and checkstatus Y.
        String month = ",\"currency\":\"C2505\",\"month\":\"202502\",\"status\":\"SUBMITTED\",\"checkstatus\":\"Y\"}";
        // Only 8825000501 has an account record and an OS state row; 8825000509 has a
        // reconciliation but no account.
        Host.load("{\"bd_currency\":[{\"id\":25000501,\"number\":\"C2505\"}],"
                + "\"bd_accountbanks\":[{\"id\":25000502,\"bankaccountnumber\":\"8825000501\"}],"
                + "\"bank_reconciliation\":[{\"id\":25000503,\"accno\":\"8825000501\"" + month + ","
                + "{\"id\":25000504,\"accno\":\"8825000509\"" + month + "],"
                + "\"bei_elecbalancestate_acc\":[{\"id\":25000505,\"accountbank\":25000502,\"currency\":25000501,"
                + "\"period\":\"2025-02-01\",\"bankstatus\":\"OS\"}]}");

        // Calls the facade method directly with a JSON request naming both accounts, the currency
        // as entity:id and the month as a date.
        String out = Host.run("call", "kd.tmc.bei.business.ebservice.api.EBServiceFacadeImpl", "syncElecBalanceAcc",
                "{\"accNumberList\":[\"8825000501\",\"8825000509\"],\"currency\":\"bd_currency:25000501\",\"month\":\"2025-02-01\"}");

        // A count of 1 shows that only the one held row changed, from OS to OC, and the unknown
        // account did not stop the sync.
        assertTrue(out.startsWith("{\"count\":1}"), out);
        assertEquals("OC", state(25000502L).getString("bankstatus"));
    }

    @Test
    void commitsTheAccountsOfTwoBanksOfOneCategoryInOneRequest() throws Exception {
        // Shared JSON tail for both accounts: currency C2609, company 26000901, status normal and
        // bank interface enabled.
        String account = ",\"currency\":[26000902],\"company\":26000901,\"acctstatus\":\"normal\",\"issetbankinterface\":true}";
        // Shared JSON tail for both state rows: period February 2025 in status OP, which commitbe
        // accepts.
        String state = ",\"currency\":26000902,\"company\":26000901,\"period\":\"2025-02-01\",\"bankstatus\":\"OP\"}";
        Host.load("{\"bos_org\":[{\"id\":26000901}],\"bd_currency\":[{\"id\":26000902,\"number\":\"C2609\"}],"
                + "\"bd_bankcgsetting\":[{\"id\":26000909,\"number\":\"BC2609\"}],"
                + "\"bd_finorginfo\":[{\"id\":26000903,\"number\":\"B2609A\",\"bank_cate\":26000909},"
                + "{\"id\":26000904,\"number\":\"B2609B\",\"bank_cate\":26000909}],"
                + "\"bd_accountbanks\":[{\"id\":26000905,\"bankaccountnumber\":\"8826000905\",\"bank\":26000903" + account + ","
                + "{\"id\":26000906,\"bankaccountnumber\":\"8826000906\",\"bank\":26000904" + account + "],"
                + "\"bank_reconciliation\":[" + reconciliation(26000907, "8826000905", "ST2609A").replace("C104", "C2609") + ","
                + reconciliation(26000908, "8826000906", "ST2609B").replace("C104", "C2609") + "],"
                + "\"bei_elecbalancestate_acc\":[{\"id\":26000910,\"billno\":\"26EB-910\",\"accountbank\":26000905" + state + ","
                + "{\"id\":26000911,\"billno\":\"26EB-911\",\"accountbank\":26000906" + state + "]}");
        // Collects the accNos array of every request the bank receives, so the number of requests
        // can be counted.
        List<Object> accNos = new ArrayList<>();
        // The handler records the request and then passes it to Reconciliations.submit, so the
        // bank's answers stay the same.
        StandInBank.register("balanceReconciliation", request -> {
            accNos.add(request.getJSONObject("body").getJSONArray("accNos"));
            return Reconciliations.submit(request);
        });
        try {
            // Both state rows go through one commitbe run.
            String out = Host.run("op", "bei_elecbalancestate_acc", "commitbe", "26000910", "26000911");
            assertTrue(out.startsWith("success: true"), out);
        } finally {
            // Puts back the plain Reconciliations.submit handler even if the run fails, so later
            // tests see the default bank.
            StandInBank.register("balanceReconciliation", Reconciliations::submit);
        }
        // One recorded request means the accounts of banks B2609A and B2609B, both in category
        // BC2609, were sent together.
        assertEquals(1, accNos.size(), accNos.toString());
        assertEquals("OS", state(26000906L).getString("bankstatus"));
    }
}
