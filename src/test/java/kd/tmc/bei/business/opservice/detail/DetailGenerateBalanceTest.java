/*
 * Loads an account with no bank interface, a stored balance from four days back and imported
 * details from three days and one day back. It runs the scheduled balance task and checks the
 * balance rows and the log row the task writes. The same data then drives the manual balance sync,
 * whose range reaches back 91 days, to check that the sync is refused. The setting switched on at
 * load is switched off again in a finally block.
 */
package kd.tmc.bei.business.opservice.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

/** J17: daily balances generated from details by the scheduled task, and the 90-day limit of the manual sync, as bin/host runs them. */
class DetailGenerateBalanceTest {

    /**
     * Gives today's local date minus daysAgo, formatted as yyyy-MM-dd, so the rows always sit at
     * the same distance from whatever day the test runs.
     */
    private static String day(int daysAgo) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -daysAgo);
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
    }

    /**
     * amount is a ready-made "key":value pair, so the caller picks either the credit or the debit
     * side of the row.
     */
    private static String detail(long id, int daysAgo, String amount) {
        return "{\"id\":" + id + ",\"company\":63000,\"accountbank\":63003,\"currency\":63001,\"bizdate\":\"" + day(daysAgo)
                + "\"," + amount + ",\"datasource\":\"import\"}";
    }

    @Test
    void writesOneBalancePerDayFromThePreviousOneAndLogsTheRun() throws Exception {
        Host.load("{\"bos_org\":[{\"id\":63000}],\"bd_currency\":[{\"id\":63001,\"number\":\"C630\"}],\"bd_finorginfo\":[{\"id\":63002}],"
                + "\"bd_accountbanks\":[{\"id\":63003,\"bankaccountnumber\":\"6263000001\",\"bank\":63002,\"currency\":[63001],"
                + "\"company\":63000,\"createorg\":63000,\"acctstatus\":\"normal\",\"issetbankinterface\":false}],"
                + "\"host_setting\":[{\"id\":61190,\"name\":\"bei010\",\"value\":\"1\"}],"
                + "\"bei_bankbalance\":[{\"id\":63010,\"accountbank\":63003,\"currency\":63001,\"bizdate\":\"" + day(4) + "\",\"amount\":500}],"
                + "\"bei_betransdetail_imp\":[" + detail(63011, 3, "\"creditamount\":1000") + "," + detail(63012, 1, "\"debitamount\":200")
                + "," + detail(63013, 1, "\"creditamount\":50") + "],"
                + "\"bei_syncautobalance\":[{\"id\":63020,\"org\":[63000],\"accountbank\":[63003],\"startdate\":\"" + day(91)
                + "\",\"enddate\":\"" + day(0) + "\"}]}");
        try {
            // Together with the stored day-4 row, the five rows asserted below mean the run fills
            // in the days from three days ago through today.
            Host.run("task", "kd.tmc.bei.business.task.DetailsGenHistoryBlanceTask", "bankaccountnumber=6263000001", "schedule_cycle=3");

            List<DynamicObject> balances = Query.find("bei_bankbalance", new QFilter("accountbank", "=", 63003L).toArray());
            // Query order is not relied on; after sorting by bizdate, index i stands for the day 4
            // − i days ago.
            balances.sort((a, b) -> a.getDate("bizdate").compareTo(b.getDate("bizdate")));
            assertEquals(5, balances.size());
            // Each day carries the previous balance forward: 500, plus the 1000 credit gives 1500,
            // a day with no details keeps 1500, minus 200 plus 50 gives 1350, and today repeats
            // 1350.
            int[] expected = {500, 1500, 1500, 1350, 1350};
            for (int i = 0; i < expected.length; i++) {
                assertEquals(expected[i], balances.get(i).getBigDecimal("amount").intValue(), "day " + i);
            }
            // Today's row was written by the task, unlike the stored first row, so its datasource
            // marks it as generated from details.
            assertEquals("detailgen", balances.get(4).getString("datasource"));
            // One log row is expected for the account after this single run.
            assertEquals(1, Query.find("bei_genbalance_log", new QFilter("accountbank", "=", 63003L).toArray()).size());

            // The sync record spans 91 days back to today, which is one day past the allowed
            // range, so the op must fail with the range message.
            String out = Host.run("op", "bei_syncautobalance", "syncautobalance", "63020");
            assertTrue(out.startsWith("success: false") && out.contains("开始日期与结束日期范围不允许超过90天。"), out);
        } finally {
            // Reloads the setting row with the same id and value 0, so later tests do not run with
            // bei010 switched on.
            Host.load("{\"host_setting\":[{\"id\":61190,\"name\":\"bei010\",\"value\":\"0\"}]}");
        }
    }
}
