/*
 * Runs the onlinequery and detailonlinequery operations on a transaction detail and checks what
 * the bank side reports for that detail's account today. DATA seeds two accounts that differ only
 * in the bank-interface flag, a bank-side balance of 800, and a credit of 300 early today on the
 * first account. The second test adds a third account that has no bank_account row.
 */
package kd.tmc.bei.business.opservice.online;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.DateUtils;

/** J16: the online lookup of one account's balance and details today, as bin/host runs it. */
class OnlineQueryTest {

    /**
     * The bank transaction is timed at 00:00:01 on the day DATA is built, so it falls within
     * today's query.
     */
    private static final String DATA = "{\"bos_org\":[{\"id\":61500}],"
            + "\"bd_currency\":[{\"id\":61501,\"number\":\"C615\"}],"
            + "\"bd_finorginfo\":[{\"id\":61502}],"
            + "\"bd_accountbanks\":[" + account(61503, "6261500001", true) + "," + account(61504, "6261500002", false) + "],"
            + "\"bank_account\":[{\"accno\":\"6261500001\",\"currency\":\"C615\",\"balance\":800}],"
            + "\"bank_transaction\":[{\"id\":61505,\"accno\":\"6261500001\",\"currency\":\"C615\",\"transtime\":\""
            + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 00:00:01\",\"direction\":\"C\",\"amount\":300,"
            + "\"balance\":800,\"uniqueseq\":\"S61505\"}],"
            + "\"bei_transdetail\":[{\"id\":61506,\"accountbank\":61503,\"currency\":61501,\"datasource\":\"import\"},"
            + "{\"id\":61507,\"accountbank\":61504,\"currency\":61501,\"datasource\":\"import\"}]}";

    /**
     * Only the id, the account number and the bank-interface flag vary; bank, currency and
     * organisations are shared by every account.
     */
    private static String account(long id, String accNo, boolean bankInterface) {
        return "{\"id\":" + id + ",\"bankaccountnumber\":\"" + accNo + "\",\"bank\":61502,\"currency\":[61501],"
                + "\"company\":61500,\"createorg\":61500,\"openorg\":61500,\"issetbankinterface\":" + bankInterface + "}";
    }

    @Test
    void showsTodaysBalanceAndDetailsAndRefusesAnAccountWithoutBankInterface() throws Exception {
        Host.load(DATA);
        String out = Host.run("op", "bei_transdetail", "onlinequery", "61506");
        assertTrue(out.startsWith("success: true"), out);

        // The balance row is looked up by account and by today's date, and it must equal the
        // bank_account balance of 800.
        List<DynamicObject> balances = Query.find("bei_bankbalance", new QFilter[]{
                new QFilter("accountbank", "=", 61503L), new QFilter("bizdate", "=", DateUtils.getCurrentDate())});
        assertEquals(0, balances.get(0).getBigDecimal("amount").compareTo(new BigDecimal("800")));
        // The downloaded detail keeps the bank's uniqueseq, and direction "C" with amount 300 is
        // expected as creditamount 300.
        List<DynamicObject> details = Query.find("bei_transdetail", new QFilter("uniqueseq", "=", "S61505").toArray());
        assertEquals(0, details.get(0).getBigDecimal("creditamount").compareTo(new BigDecimal("300")));

        // Detail 61507 belongs to account 61504, whose issetbankinterface is false, so the query
        // is refused with a message naming that account.
        out = Host.run("op", "bei_transdetail", "onlinequery", "61507");
        assertTrue(out.startsWith("success: false") && out.contains("银行账号：6261500002未开通银企接口，不能查询余额。"), out);
    }

    @Test
    void reportsTheBankErrorForTheDetailsOfAnAccountTheBankDoesNotHold() throws Exception {
        Host.load(DATA);
        // This second load adds an account and a detail on top of DATA.
        Host.load("{\"bd_accountbanks\":[" + account(61508, "6261500003", true) + "],"
                + "\"bei_transdetail\":[{\"id\":61509,\"accountbank\":61508,\"currency\":61501,\"datasource\":\"import\"}]}");
        String out = Host.run("op", "bei_transdetail", "detailonlinequery", "61509");
        // 6261500003 has no bank_account row, so the error names both the account number and the
        // currency number C615.
        assertTrue(out.startsWith("success: false") && out.contains("账号6261500003币别C615在银行不存在。"), out);
    }
}
