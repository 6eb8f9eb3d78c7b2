/*
 * Tests downloading an account's bank transactions of the last three days into
 * bei_transdetail_cas. It covers the am_acctbank_schedule operation and the EBPayRpcApiImpl
 * downTransDetails call. Repeated downloads store each transaction once. A later download drops a
 * detail whose transaction is now withdrawn, unless fismatchereceipt is set on it, in which case
 * it is kept and marked. Setting bei012 to true sends the download by message, recorded as
 * bei_queryrequest rows, and each test that turns it on sets it back to false in finally. An
 * account the bank is still fetching gets a retry async task, or by message a failed request.
 */
package kd.tmc.bei.business.opservice.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

/** J9: downloading an account's details of the last three days, directly, by message (bei012) and through the RPC api, as bin/host runs it. */
class DetailDownloadTest {

    /** Organisation, currency (a number of its own: details find their currency by number), bank and an account with two transactions. */
    private static String data(long id, String accNo, String curr) {
        // Ids derive from id: org id, currency id+1, bank id+2, account id+3, transactions id+4
        // and id+5. For example, data(61300, ...) gives account 61303, currency 61301 and
        // transactions 61304 and 61305. The credit of 1000 three days ago and the debit of 100 two
        // days ago leave the balance at 900.
        return "{\"bos_org\":[{\"id\":" + id + "}],"
                + "\"bd_currency\":[{\"id\":" + (id + 1) + ",\"number\":\"" + curr + "\"}],"
                + "\"bd_finorginfo\":[{\"id\":" + (id + 2) + "}],"
                + "\"bd_accountbanks\":[{\"id\":" + (id + 3) + ",\"bankaccountnumber\":\"" + accNo + "\",\"bank\":" + (id + 2)
                + ",\"currency\":[" + (id + 1) + "],\"company\":" + id + ",\"createorg\":" + id + ",\"openorg\":" + id
                + ",\"acctstatus\":\"normal\",\"issetbankinterface\":true}],"
                + "\"bank_account\":[{\"accno\":\"" + accNo + "\",\"currency\":\"" + curr + "\",\"balance\":900}],"
                + "\"bank_transaction\":[" + trans(id + 4, accNo, curr, 3, "C", 1000, 1000, false) + ","
                + trans(id + 5, accNo, curr, 2, "D", 100, 900, false) + "]}";
    }

    private static String trans(long id, String accNo, String curr, int daysAgo, String direction, int amount, int balance,
                                boolean withdrawn) {
        // transtime is daysAgo days before today at 10:00, which puts both fixture days inside the
        // three-day cycle the tests use.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -daysAgo);
        // uniqueseq is "S"+id and bankdetailseqid is "PAY"+id, so transaction 61305 is found as
        // S61305 with check flag PAY61305.
        return "{\"id\":" + id + ",\"accno\":\"" + accNo + "\",\"currency\":\"" + curr + "\",\"transtime\":\""
                + new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + " 10:00:00\",\"direction\":\"" + direction
                + "\",\"amount\":" + amount + ",\"balance\":" + balance + ",\"oppaccno\":\"62619\",\"oppname\":\"Opp\","
                + "\"uniqueseq\":\"S" + id + "\",\"bankdetailseqid\":\"PAY" + id + "\",\"withdrawn\":" + withdrawn + "}";
    }

    private static List<DynamicObject> details(long accountId) {
        return Query.find("bei_transdetail_cas", new QFilter("accountbank", "=", accountId).toArray());
    }

    @Test
    void downloadsEachTransactionOnceAndDropsWithdrawnOnes() throws Exception {
        Host.load(data(61300, "6261300001", "C613"));
        String out = Host.run("op", "am_acctbank_schedule", "detaildownschedule", "61303", "schedule_cycle=3");
        assertTrue(out.startsWith("success: true"), out);
        // The second identical run must not add rows, so the count stays 2.
        Host.run("op", "am_acctbank_schedule", "detaildownschedule", "61303", "schedule_cycle=3");

        List<DynamicObject> details = details(61303L);
        assertEquals(2, details.size());
        // The debit row maps amount to debitamount with a zero credit, balance to transbalance,
        // oppname to oppunit and bankdetailseqid to bankcheckflag.
        DynamicObject debit = details.stream().filter(d -> "S61305".equals(d.getString("uniqueseq"))).findFirst().get();
        assertEquals(0, debit.getBigDecimal("debitamount").compareTo(new BigDecimal("100")));
        assertEquals(0, debit.getBigDecimal("creditamount").signum());
        assertEquals(0, debit.getBigDecimal("transbalance").compareTo(new BigDecimal("900")));
        assertEquals("Opp", debit.getString("oppunit"));
        assertEquals("PAY61305", debit.getString("bankcheckflag"));
        assertEquals("frombank", debit.getString("datasource"));

        // Reloading transaction 61304 with withdrawn true makes the next run remove its detail,
        // leaving only S61305.
        Host.load("{\"bank_transaction\":[" + trans(61304, "6261300001", "C613", 3, "C", 1000, 1000, true) + "]}");
        Host.run("op", "am_acctbank_schedule", "detaildownschedule", "61303", "schedule_cycle=3");
        details = details(61303L);
        assertEquals(1, details.size());
        assertEquals("S61305", details.get(0).getString("uniqueseq"));
    }

    @Test
    void byMessageFlagsAWithdrawnDetailThatHasBusiness() throws Exception {
        Host.load(data(61400, "6261400001", "C614"));
        Host.load("{\"host_setting\":[{\"id\":61490,\"name\":\"bei012\",\"value\":\"true\"}]}");
        try {
            Host.run("op", "am_acctbank_schedule", "detaildownschedule", "61403", "schedule_cycle=3");
            assertEquals(2, details(61403L).size());
            // The by-message run still stores both details and leaves a bei_queryrequest for
            // currency 61401 in status "2".
            assertEquals("2", Query.find("bei_queryrequest", null).stream()
                    .filter(r -> r.getLong("currency") == 61401L).findFirst().get().getString("status"));

            // Detail S61404 is marked as matched to a receipt before its withdrawal, so the next
            // run keeps it (the count stays 2) and sets its errortype to D.
            kd.bos.host.Database.update("UPDATE t_bei_transdetail SET fismatchereceipt = '1' WHERE fdetailid = ?", "S61404");
            Host.load("{\"bank_transaction\":[" + trans(61404, "6261400001", "C614", 3, "C", 1000, 1000, true) + "]}");
            Host.run("op", "am_acctbank_schedule", "detaildownschedule", "61403", "schedule_cycle=3");

            List<DynamicObject> details = details(61403L);
            assertEquals(2, details.size());
            assertEquals("D", details.stream().filter(d -> "S61404".equals(d.getString("uniqueseq"))).findFirst().get()
                    .getString("errortype"));
        } finally {
            Host.load("{\"host_setting\":[{\"id\":61490,\"name\":\"bei012\",\"value\":\"false\"}]}");
        }
    }

    @Test
    void anAccountTheBankIsStillFetchingGetsARetryTaskOrByMessageAnError() throws Exception {
        // The replace adds fetching true to the bank_account row only, by extending that row's
        // "balance":900 tail.
        Host.load(data(25000100, "8825000101", "C2501").replace("\"balance\":900}", "\"balance\":900,\"fetching\":true}"));
        String out = Host.run("op", "am_acctbank_schedule", "detaildownschedule", "25000103", "schedule_cycle=3");

        assertTrue(out.startsWith("success: true"), out);
        assertEquals(0, details(25000103L).size());
        // The direct run succeeds without storing details and queues exactly one
        // TransDetailAsyncService task whose params begin with account 25000103 and currency
        // 25000101.
        assertEquals(1, Query.find("host_asynctask", null).stream().filter(t -> "TransDetailAsyncService".equals(t.getString("servicename"))
                && t.getString("params").startsWith("[\"25000103\",\"25000101\",")).count());

        Host.load("{\"host_setting\":[{\"id\":61490,\"name\":\"bei012\",\"value\":\"true\"}]}");
        try {
            Host.run("op", "am_acctbank_schedule", "detaildownschedule", "25000103", "schedule_cycle=3");
            DynamicObject request = Query.find("bei_queryrequest", new QFilter("currency", "=", 25000101L).toArray()).get(0);
            // By message, the same account leaves its request in status "3" with the asserted
            // exception text.
            assertEquals("3", request.getString("status"));
            assertEquals("异步调用失败，银企云返回的progress标识为0。", request.getString("exception"));
        } finally {
            Host.load("{\"host_setting\":[{\"id\":61490,\"name\":\"bei012\",\"value\":\"false\"}]}");
        }
    }

    @Test
    void throughTheRpcApiStoresThePage() throws Exception {
        Host.load(data(61600, "6261600001", "C616"));
        // Begin is three days back: 3 * 86400000 = 259200000 ms. Account and currency are passed
        // as entity:id strings.
        String begin = new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() - 3 * 86400000L));
        String out = Host.run("call", "kd.tmc.bei.business.ebservice.rpc.EBPayRpcApiImpl", "downTransDetails",
                "{\"bankAcct\":\"bd_accountbanks:61603\",\"curr\":\"bd_currency:61601\",\"beginDate\":\"" + begin + "\","
                        + "\"endDate\":\"" + new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()) + "\"}");
        // The reply's totalCount of 2 counts both fixture transactions, and both are stored.
        assertTrue(out.contains("\"totalCount\":2"), out);
        assertEquals(2, details(61603L).size());
    }

    @Test
    void aPageOfStoredAndNewRowsHandsOnAnUpdateOptionAndAnInsertOption() throws Exception {
        Host.load(data(25000200, "8825000201", "C2502"));
        String day = "yyyy-MM-dd";
        String arg = "{\"bankAcct\":\"bd_accountbanks:25000203\",\"curr\":\"bd_currency:25000201\",\"beginDate\":\""
                + new SimpleDateFormat(day).format(new java.util.Date(System.currentTimeMillis() - 3 * 86400000L)) + "\","
                + "\"endDate\":\"" + new SimpleDateFormat(day).format(new java.util.Date()) + "\"}";
        Host.run("call", "kd.tmc.bei.business.ebservice.rpc.EBPayRpcApiImpl", "downTransDetails", arg);
        // Adds a third transaction between the two calls: a debit of 50 one day ago, leaving the
        // balance at 850.
        Host.load("{\"bank_transaction\":[" + trans(25000206, "8825000201", "C2502", 1, "D", 50, 850, false) + "]}");

        // This call's page holds the two stored rows and the new one. The reply carries both an
        // update option and an insert option, and the store grows to 3 rows.
        String out = Host.run("call", "kd.tmc.bei.business.ebservice.rpc.EBPayRpcApiImpl", "downTransDetails", arg);

        assertEquals(3, details(25000203L).size());
        assertTrue(out.contains("\"operationType\":\"update\"") && out.contains("\"operationType\":\"insert\""), out);
    }
}
