/*
 * Drives the balance download operation and the batch balance lookup against loaded bank data, and
 * checks the rows stored in bei_bankbalance. On the direct path, one row is stored per account and
 * business day, and a later run updates that row. On the message path, switched on by the setting
 * bei011, query requests are recorded in bei_queryrequest. That path must skip accounts the bank
 * does not hold and refuse a new request while one is still open. Tests that change settings reset
 * them in finally, so the change does not reach later tests even when an assertion fails.
 */
package kd.tmc.bei.business.opservice.balance;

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
import kd.tmc.fbp.common.util.DateUtils;

/** J15: fetching account balances from the bank, directly and by message (bei011), as bin/host runs it. */
class BalanceDownloadTest {

    /** Accounts 71103 and 71106 held by the bank, 71105 not; 71103 took 400 in two days ago and paid 200 yesterday. */
    private static final String DATA = "{\"bos_org\":[{\"id\":71100}],"
            + "\"bd_currency\":[{\"id\":71101,\"number\":\"C711\"}],"
            + "\"bd_finorginfo\":[{\"id\":71102}],"
            + "\"bd_accountbanks\":[" + account(71103, "6270001001") + "," + account(71105, "6270001003") + ","
            + account(71106, "6270001004") + "],"
            + "\"bank_account\":[{\"id\":71107,\"accno\":\"6270001001\",\"currency\":\"C711\",\"balance\":1000,\"frozen\":100},"
            + "{\"id\":71108,\"accno\":\"6270001004\",\"currency\":\"C711\",\"balance\":300,\"frozen\":0}],"
            + "\"bank_transaction\":[" + trans(71109, 2, "10", "C", 400, 1200) + "," + trans(71110, 1, "10", "D", 200, 1000) + "]}";

    /**
     * Every account is normal, uses interface v1 and has the single currency 71101, so each
     * balance key checked below ends in 71101.
     */
    private static String account(long id, String accNo) {
        return "{\"id\":" + id + ",\"bankaccountnumber\":\"" + accNo + "\",\"bank\":71102,\"currency\":[71101],\"company\":71100,"
                + "\"createorg\":71100,\"openorg\":71100,\"acctstatus\":\"normal\",\"issetbankinterface\":true,\"bankinterface\":\"v1\"}";
    }

    /**
     * All transactions are on 6270001001; the hour is pasted into the time text as is, so "10"
     * gives 10:00:00.
     */
    private static String trans(long id, int daysAgo, String hour, String direction, int amount, int balance) {
        return "{\"id\":" + id + ",\"accno\":\"6270001001\",\"currency\":\"C711\",\"transtime\":\"" + day(daysAgo) + " " + hour
                + ":00:00\",\"direction\":\"" + direction + "\",\"amount\":" + amount + ",\"balance\":" + balance + ",\"withdrawn\":false}";
    }

    /**
     * Dates are relative to the local clock, so day(1) is yesterday and day(0) today, and the
     * fixture never goes stale.
     */
    private static String day(int daysAgo) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -daysAgo);
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
    }

    private static List<DynamicObject> balances(long accountId) {
        return Query.find("bei_bankbalance", new QFilter("accountbank", "=", accountId).toArray());
    }

    /**
     * get() throws when no row has that business day, which fails the test as a missing balance.
     */
    private static DynamicObject balance(long accountId, int daysAgo) {
        return balances(accountId).stream().filter(b -> day(daysAgo).equals(DateUtils.formatString(b.getDate("bizdate"), "yyyy-MM-dd")))
                .findFirst().get();
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // compareTo ignores scale, so 1000 and 1000.00 count as equal where BigDecimal.equals
        // would not.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    @Test
    void storesOneBalancePerAccountAndDayAndUpdatesItOnTheNextQuery() throws Exception {
        Host.load(DATA);
        String out = Host.run("op", "am_acctbank_schedule", "balancedownschedule", "71103", "71106", "schedule_cycle=2");
        assertTrue(out.startsWith("success: true"), out);
        DynamicObject yesterday = balance(71103, 1);
        // 1000 equals both the balance left by yesterday's 200 debit on 1200 and the bank's
        // current balance.
        assertAmount("1000", yesterday.getBigDecimal("amount"));
        // 900 matches the bank balance of 1000 less the 100 frozen, which freezebalance shows.
        assertAmount("900", yesterday.getBigDecimal("valibalance"));
        assertAmount("1100", yesterday.getBigDecimal("lstbalance"));
        assertAmount("100", yesterday.getBigDecimal("freezebalance"));
        // Two days ago the 400 credit left 1200, and that is the amount stored for that day.
        assertAmount("1200", balance(71103, 2).getBigDecimal("amount"));
        // 71106 has no transactions and gets the bank's balance of 300.
        assertAmount("300", balance(71106, 1).getBigDecimal("amount"));
        // two days asked and the day before them filled from the bank's last-day balance
        assertEquals(3, balances(71103).size());

        // Reloads account row 71107 with 1050 and adds a 50 credit yesterday at 11:00, after the
        // 10:00 debit that left 1000.
        Host.load("{\"bank_account\":[{\"id\":71107,\"accno\":\"6270001001\",\"currency\":\"C711\",\"balance\":1050,\"frozen\":100}],"
                + "\"bank_transaction\":[" + trans(71111, 1, "11", "C", 50, 1050) + "]}");
        Host.run("op", "am_acctbank_schedule", "balancedownschedule", "71103", "71106", "schedule_cycle=2");
        // There are still three rows: the rerun updates the existing day rows instead of adding
        // new ones, and yesterday moves to the later balance of 1050.
        assertEquals(3, balances(71103).size());
        assertAmount("1050", balance(71103, 1).getBigDecimal("amount"));

        out = Host.run("call", "kd.tmc.bei.business.service.factory.impl.BankServiceFacadeImpl", "getBalanceBatch",
                "[71100]", "[71103,71106]", day(1));
        // Keys are company-account-currency; the trailing dot matches a decimal value of any
        // scale.
        assertTrue(out.contains("\"71100-71103-71101\":1050.") && out.contains("\"71100-71106-71101\":300."), out);
    }

    @Test
    void byMessageAnAccountTheBankDoesNotHoldGetsNoBalanceAndTheOthersDo() throws Exception {
        Host.load(DATA);
        // Setting bei011 to true switches this test to the message path.
        Host.load("{\"host_setting\":[{\"id\":71190,\"name\":\"bei011\",\"value\":\"true\"}]}");
        try {
            Host.run("op", "am_acctbank_schedule", "balancedownschedule", "71105", "71106");
            assertAmount("300", balance(71106, 0).getBigDecimal("amount"));
            assertTrue(balances(71105).isEmpty());
            List<DynamicObject> requests = Query.find("bei_queryrequest", new QFilter("currency", "=", 71101L).toArray());
            // At least one request in currency 71101 must exist, and every one of them must end in
            // status 2.
            assertTrue(!requests.isEmpty() && requests.stream().allMatch(r -> "2".equals(r.getString("status"))));
        } finally {
            Host.load("{\"host_setting\":[{\"id\":71190,\"name\":\"bei011\",\"value\":\"false\"}]}");
        }
    }

    @Test
    void byMessageARequestStillQueryingForTheAccountStopsANewOne() throws Exception {
        Host.load(DATA);
        // Adds an open request 71121 (status 1) for 71103 covering today and created just now, and
        // sets bei013 to 60; both settings are cleared in finally.
        Host.load("{\"host_setting\":[{\"id\":71190,\"name\":\"bei011\",\"value\":\"true\"},{\"id\":71191,\"name\":\"bei013\",\"value\":\"60\"}],"
                + "\"bei_querytask\":[{\"id\":71120,\"querytype\":\"balance\"}],"
                + "\"bei_queryrequest\":[{\"id\":71121,\"requestid\":71121,\"task\":71120,\"accountbank\":[71103],\"currency\":71101,"
                + "\"begindate\":\"" + day(0) + "\",\"enddate\":\"" + day(0) + "\",\"status\":\"1\",\"createtime\":\""
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()) + "\"}]}");
        try {
            Host.run("op", "am_acctbank_schedule", "balancedownschedule", "71103");
            // On a request, accountbank holds a list of accounts, as the fixture shows, so the
            // filter goes through its entries and leaves out the preloaded 71121.
            List<DynamicObject> requests = Query.find("bei_queryrequest", new QFilter("accountbank.fbasedataid.id", "=", 71103L)
                    .and("id", "!=", 71121L).toArray());
            assertEquals(1, requests.size());
            // The new request ends in status 3, its exception names the open request's ID, and no
            // balance is stored for today.
            assertEquals("3", requests.get(0).getString("status"));
            assertTrue(requests.get(0).getString("exception").contains("请求ID:71121"), requests.get(0).getString("exception"));
            assertTrue(balances(71103).stream().noneMatch(b -> day(0).equals(DateUtils.formatString(b.getDate("bizdate"), "yyyy-MM-dd"))));
        } finally {
            Host.load("{\"host_setting\":[{\"id\":71190,\"name\":\"bei011\",\"value\":\"false\"},{\"id\":71191,\"name\":\"bei013\",\"value\":\"\"}]}");
        }
    }

    @Test
    void batchBalanceIsTheLatestStoredOnOrBeforeTheQueryDate() throws Exception {
        // Three stored balances for one account, which are 100, 150 and 70 in date order; no
        // transactions or bank_account rows are loaded.
        Host.load("{\"bos_org\":[{\"id\":27000001}],\"bd_currency\":[{\"id\":27000002,\"number\":\"C27\"}],"
                + "\"bd_accountbanks\":[{\"id\":27000004,\"bankaccountnumber\":\"88270001\",\"company\":27000001}],"
                + "\"bei_bankbalance\":[{\"id\":27000005,\"company\":27000001,\"accountbank\":27000004,\"currency\":27000002,"
                + "\"bizdate\":\"2026-03-01\",\"amount\":100},{\"id\":27000006,\"company\":27000001,\"accountbank\":27000004,"
                + "\"currency\":27000002,\"bizdate\":\"2026-03-02\",\"amount\":150},{\"id\":27000008,\"company\":27000001,"
                + "\"accountbank\":27000004,\"currency\":27000002,\"bizdate\":\"2026-03-09\",\"amount\":70}]}");
        String out = Host.run("call", "kd.tmc.bei.business.service.factory.impl.BankServiceFacadeImpl", "getBalanceBatch",
                "[27000001]", "[27000004]", "2026-03-05");
        // The query date lies between the second and third stored days, so the latest balance on
        // or before it is 150, not 70.
        assertTrue(out.contains("\"27000001-27000004-27000002\":150."), out);
    }
}
