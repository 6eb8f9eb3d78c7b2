/*
 * Saves imported offline transaction details through the import entity's save op and reads the
 * results back from the stored rows. The first test covers the fields that saving fills in: the
 * check flag, the rising sort number and the resulting bank balance. It also covers the refusal of
 * a duplicate detail id and of deleting a detail in a closed period. The second test covers
 * per-row refusals, namely a row dated on or after the interface's predicted opening date and a
 * row whose currency is missing. Within one save call, accepted and refused rows are reported
 * separately.
 */
package kd.tmc.bei.business.opservice.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

/** J14: saving imported offline details (check flag, sort number, balance) and the guards on import and deletion, as bin/host runs it. */
class DetailImportTest {

    /** An account without bank interface whose company closed 2026-11; a stored detail of that month; three imported rows. */
    private static final String DATA = "{\"bos_org\":[{\"id\":62000}],"
            + "\"bd_currency\":[{\"id\":62001,\"number\":\"C620\"}],"
            + "\"bd_finorginfo\":[{\"id\":62002}],"
            + "\"bd_accountbanks\":[{\"id\":62003,\"bankaccountnumber\":\"6262000001\",\"bank\":62002,\"currency\":[62001],"
            + "\"company\":62000,\"createorg\":62000,\"acctstatus\":\"normal\",\"issetbankinterface\":false}],"
            + "\"bd_periodtype\":[{\"id\":62010}],"
            + "\"cas_cashmgtinit\":[{\"id\":62011,\"org\":62000,\"periodtype\":62010}],"
            + "\"bd_periodoutline_tree\":[{\"id\":62012,\"group\":62010,\"outlinebegindate\":\"2026-01-01\",\"outlineenddate\":\"2026-12-31\"}],"
            + "\"bd_period\":[{\"id\":62013,\"name\":\"2026-11\",\"periodoutline\":62012,\"begindate\":\"2026-11-01\",\"enddate\":\"2026-11-30\"}],"
            + "\"cas_finalcheckout\":[{\"id\":62014,\"org\":62000,\"period\":62013,\"checkoutstatus\":\"3\"}],"
            + "\"host_setting\":[{\"id\":61190,\"name\":\"bei010\",\"value\":\"1\"}],"
            + "\"bei_transdetail\":[{\"id\":62020,\"billno\":\"TD-62020\",\"company\":62000,\"accountbank\":62003,\"currency\":62001,"
            + "\"bizdate\":\"2026-11-15\",\"creditamount\":300,\"detailid\":\"D62020\",\"datasource\":\"import\"}],"
            + "\"bei_betransdetail_imp\":[" + row(62021, "09:00", "\"creditamount\":1000", 1300, "D62021") + ","
            + row(62022, "15:00", "\"debitamount\":200", 1100, "D62022") + "," + row(62023, "08:00", "\"creditamount\":50", 1150, "D62020") + "]}";

    /**
     * Every row shares one bizdate and differs only in time, amount, running balance and detailId.
     * This lets the caller place rows in time order and reuse a stored detail id to trigger a
     * duplicate.
     */
    private static String row(long id, String time, String amount, int balance, String detailId) {
        return "{\"id\":" + id + ",\"company\":62000,\"accountbank\":62003,\"currency\":62001,\"bizdate\":\"2026-12-02\","
                + "\"biztime\":\"2026-12-02 " + time + ":00\"," + amount + ",\"transbalance\":" + balance
                + ",\"detailid\":\"" + detailId + "\",\"datasource\":\"import\"}";
    }

    @Test
    void savesWellFormedRowsAndRefusesDuplicatesAndClosedPeriodDeletes() throws Exception {
        // The settings row inside DATA switches bei010 on; the finally block switches it off
        // again.
        Host.load(DATA);
        try {
            // 62021 is a 1000 credit at 09:00 with a balance of 1300, and 62022 is a 200 debit at
            // 15:00 with a balance of 1100.
            String out = Host.run("op", "bei_betransdetail_imp", "save", "62021", "62022");
            assertTrue(out.startsWith("success: true"), out);
            DynamicObject first = Query.find("bei_betransdetail_imp", new QFilter("id", "=", 62021L).toArray()).get(0);
            DynamicObject second = Query.find("bei_betransdetail_imp", new QFilter("id", "=", 62022L).toArray()).get(0);
            assertFalse(first.getString("bankcheckflag").isEmpty());
            // The sort numbers must be positive and must follow the rows' time order, so the 15:00
            // row ranks after the 09:00 row.
            assertTrue(first.getLong("sortno") > 0 && second.getLong("sortno") > first.getLong("sortno"));
            List<DynamicObject> balances = Query.find("bei_bankbalance", new QFilter("accountbank", "=", 62003L).toArray());
            assertEquals(1, balances.size());
            // A single balance row results for the day, and it equals 1100, the transbalance of
            // the later 15:00 row, rather than 1300.
            assertEquals(0, balances.get(0).getBigDecimal("amount").compareTo(new BigDecimal("1100")));

            // 62023 carries detail id D62020, which the stored detail 62020 already has, so the
            // save is refused even though the row is otherwise well formed.
            out = Host.run("op", "bei_betransdetail_imp", "save", "62023");
            assertTrue(out.startsWith("success: false") && out.contains("引入失败，已存在相同流水号“D62020”的记录。"), out);

            // Detail 62020 is dated inside the period that cas_finalcheckout marks with checkout
            // status 3, so the delete must be refused with that period's name.
            out = Host.run("op", "bei_transdetail", "delete", "62020");
            assertTrue(out.startsWith("success: false") && out.contains("会计期间【2026-11】已结账"), out);
            // The refused delete leaves the row in place.
            assertEquals(1, Query.find("bei_transdetail", new QFilter("id", "=", 62020L).toArray()).size());
        } finally {
            Host.load("{\"host_setting\":[{\"id\":61190,\"name\":\"bei010\",\"value\":\"0\"}]}");
        }
    }

    @Test
    void checksEachRowsDateAgainstTheOpeningDateAndRefusesARowWithoutCurrency() throws Exception {
        // The same field set feeds both bd_accountbanks and am_accountbank under one id. The
        // am_accountbank copy adds an enabled query-function entry with a predicted opening date.
        String account = "\"id\":27000004,\"bankaccountnumber\":\"88270001\",\"bank\":27000003,\"currency\":[27000002],"
                + "\"company\":27000001,\"createorg\":27000001,\"acctstatus\":\"normal\",\"issetbankinterface\":true";
        // Common row fields, ending in a comma so that each row appends its own id, currency, date
        // and detail id.
        String row = "\"company\":27000001,\"accountbank\":27000004,\"creditamount\":10,\"datasource\":\"import\",";
        Host.load("{\"bos_org\":[{\"id\":27000001}],\"bd_currency\":[{\"id\":27000002,\"number\":\"C27\"}],"
                + "\"bd_finorginfo\":[{\"id\":27000003}],\"bd_accountbanks\":[{" + account + "}],\"am_accountbank\":[{" + account
                + ",\"entry\":[{\"e_bankfunction\":\"query\",\"e_enable\":true,\"e_predictopendate\":\"2026-03-10\"}]}],"
                + "\"bei_betransdetail_imp\":[{" + row + "\"id\":27000031,\"currency\":27000002,\"bizdate\":\"2026-03-01\",\"detailid\":\"D27000031\"},"
                + "{" + row + "\"id\":27000032,\"currency\":27000002,\"bizdate\":\"2026-03-15\",\"detailid\":\"D27000032\"},"
                + "{" + row + "\"id\":27000033,\"bizdate\":\"2026-03-02\",\"detailid\":\"D27000033\"}]}");
        // 27000031 is dated before the predicted opening date, 27000032 after it, and 27000033 has
        // no currency. Only the first is saved, and each of the other two gets its own error line.
        String out = Host.run("op", "bei_betransdetail_imp", "save", "27000031", "27000032", "27000033");
        assertTrue(out.contains("successPkIds: [27000031]")
                && out.contains("error 27000032: 银行账户“88270001”已开通银企接口且交易日期大于等于该账户银企接口查询功能的预计开通时间，不能导入。")
                && out.contains("error 27000033: 填写的币别在对应银行账户中不存在，请先维护对应币别再引入。"), out);
    }
}
