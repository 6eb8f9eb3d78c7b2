/*
 * Tests the pay-state change bill, whose entries name a bank payment or agent-pay bill with its
 * old state, new state and a reason. Submit refuses an entry with an empty reason. While setting
 * bei014 holds "TS", a change to TS only flags the target bill until approval. With bei014 empty,
 * the change applies at once: it writes the state, copies the reason into the bank message and
 * sets isupdatestate. A change to a failed state also publishes a repeat-check message, and an
 * agent-pay change sets every entry and recounts amount and count. An entry whose bank query
 * throws is left undone, with the error kept on that entry.
 */
package kd.tmc.bei.business.opservice.banktrans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.service.ebservice.bank.Payments;
import kd.tmc.fbp.service.ebservice.bank.StandInBank;

/** J7 manual correction of a bank payment bill's pay state by a pay-state change bill, as bin/host runs it. */
class UpdateStateTest {

    /**
     * Bill 54031 pays 625154998, unknown to the bank, so commit and sync leave it TF. Bill 54032
     * starts in NC with a submit time and no payee. Changes 54041 and 54042 both move 54031 from
     * TF to TS, and 54042 has an empty reason. Change 54043 moves 54032 from NC to TF. Setting
     * bei014 starts as "TS".
     */
    private static final String DATA = "{"
            + "\"bos_org\":[{\"id\":54001,\"number\":\"O54001\"}],"
            + "\"bd_currency\":[{\"id\":54002,\"number\":\"C514\"}],"
            + "\"bd_finorginfo\":[{\"id\":54003,\"name\":\"B54003\"}],"
            + "\"bd_accountbanks\":[{\"id\":54010,\"bankaccountnumber\":\"625154001\",\"bank\":54003,\"currency\":[54002],"
            + "\"company\":54001,\"acctstatus\":\"normal\"}],"
            + "\"bank_account\":[{\"id\":54013,\"accno\":\"625154001\",\"currency\":\"C514\",\"balance\":1000}],"
            + "\"cas_paybill\":[{\"id\":54021,\"billstatus\":\"E\"}],"
            + "\"bei_bankpaybill\":[{\"id\":54031,\"billno\":\"BP54031\",\"billstatus\":\"C\",\"bankpaystate\":\"OP\","
            + "\"company\":54001,\"srcbilltype\":\"cas_paybill\",\"sourcebillid\":54021,\"accountbank\":54010,"
            + "\"currency\":54002,\"amount\":100,\"payeename\":\"P\",\"payeeacct\":\"625154998\"},"
            + "{\"id\":54032,\"billno\":\"BP54032\",\"billstatus\":\"C\",\"bankpaystate\":\"NC\",\"company\":54001,"
            + "\"accountbank\":54010,\"currency\":54002,\"amount\":100,\"submittime\":\"2020-01-01 08:00:00\"}],"
            + "\"bei_updatestate\":[" + change(54041, 54031, "TF", "TS", "paid, the bank confirmed it") + ","
            + change(54042, 54031, "TF", "TS", "") + "," + change(54043, 54032, "NC", "TF", "refused by the bank") + "],"
            + "\"host_setting\":[{\"id\":54051,\"name\":\"bei014\",\"value\":\"TS\"}]}";

    /**
     * The source bill id, the source entry id and the bill number "BP"+id all point at the same
     * bank bill; for example, 54031 gives "BP54031".
     */
    private static String change(long id, long bankBillId, String from, String to, String reason) {
        return "{\"id\":" + id + ",\"billno\":\"US" + id + "\",\"billstatus\":\"A\",\"company\":54001,"
                + "\"sourcetype\":\"bei_bankpaybill\",\"entrys\":[{\"e_sourcebillid\":" + bankBillId + ","
                + "\"e_sourcebillno\":\"BP" + bankBillId + "\",\"sourceentryid\":" + bankBillId + ",\"paystatus\":\""
                + from + "\",\"statusnew\":\"" + to + "\",\"reason\":\"" + reason + "\"}]}";
    }

    private static DynamicObject load(long id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    @Test
    void setsAFailedPaymentToSuccessWithTheReasonGiven() throws Exception {
        Host.load(DATA);
        // The bank bill must reach TF first, because each change entry records TF as the old
        // state.
        Host.run("op", "bei_bankpaybill", "commitbe", "54031");
        Host.run("op", "bei_bankpaybill", "syncstatus", "54031");
        assertEquals("TF", load(54031, "bei_bankpaybill").getString("bankpaystate"));

        // Submit is refused because the only entry's reason is empty, and the error names the
        // entry by its source bill number BP54031.
        String out = Host.run("op", "bei_updatestate", "submit", "54042");
        assertTrue(out.contains("error 54042: BP54031:请填写“原因”字段。"), out);

        // bei014: a change to TS needs approval, so submit only flags the bank bill; unsubmit clears it
        Host.run("op", "bei_updatestate", "submit", "54041");
        assertEquals("B", load(54041, "bei_updatestate").getString("billstatus"));
        assertTrue(load(54031, "bei_bankpaybill").getBoolean("isupdatingstatus"));
        Host.run("op", "bei_updatestate", "unsubmit", "54041");
        assertFalse(load(54031, "bei_bankpaybill").getBoolean("isupdatingstatus"));
        // After unsubmit, the entry's confirmcontent reads back as an empty string.
        assertEquals("", load(54041, "bei_updatestate").getDynamicObjectCollection("entrys").get(0).getString("confirmcontent"));

        // Loading the setting row again under the same id 54051 with an empty value replaces "TS",
        // so the next submit applies the change directly.
        Host.load("{\"host_setting\":[{\"id\":54051,\"name\":\"bei014\",\"value\":\"\"}]}");
        Host.run("op", "bei_updatestate", "submit", "54041");

        assertEquals("C", load(54041, "bei_updatestate").getString("billstatus"));
        DynamicObject bill = load(54031, "bei_bankpaybill");
        assertEquals("TS", bill.getString("bankpaystate"));
        // The change's reason becomes the bank bill's return message, isupdatestate is set, and
        // isupdatingstatus is cleared.
        assertEquals("paid, the bank confirmed it", bill.getString("bankreturnmsg"));
        assertTrue(bill.getBoolean("isupdatestate"));
        assertFalse(bill.getBoolean("isupdatingstatus"));
    }

    @Test
    void aChangeToFailureAsksForARepeatCheck() throws Exception {
        // bei014 is emptied so the change applies without approval. Bill 54032 is never committed,
        // so its NC state comes only from the fixture.
        Host.load(DATA);
        Host.load("{\"host_setting\":[{\"id\":54051,\"name\":\"bei014\",\"value\":\"\"}]}");

        Host.run("op", "bei_updatestate", "submit", "54043");

        assertEquals("TF", load(54032, "bei_bankpaybill").getString("bankpaystate"));
        // The repeat check is found as a host_mqmessage on topic fcs.inspect whose body mentions
        // bill 54032. The null check comes first so a missing message fails the assertion instead
        // of throwing.
        DynamicObject message = QueryServiceHelper.queryOne("host_mqmessage", "body",
                new QFilter[]{new QFilter("topic", "=", "fcs.inspect"), new QFilter("body", "like", "%54032%")});
        assertTrue(message != null && message.getString("body").contains("\"bankAcct\":54010"));
    }

    @Test
    void setsAFailedAgentPayBillToSuccessAndCountsItsEntries() throws Exception {
        // Both change entries share these fields and differ only in sourceentryid, which picks one
        // of the agent bill's two entries.
        String entry = "\"paystatus\":\"TF\",\"statusnew\":\"TS\",\"reason\":\"paid after all\",\"e_sourcebillid\":54131,\"e_sourcebillno\":\"BA54131\"";
        // Agent bill 54131 pays 100 to 625154998 and 200 to 625154999, neither held by the bank,
        // so commit and sync leave the bill TF.
        Host.load("{\"bos_org\":[{\"id\":54101}],\"bd_currency\":[{\"id\":54102,\"number\":\"C541\"}],"
                + "\"bd_finorginfo\":[{\"id\":54103}],\"bd_accountbanks\":[{\"id\":54110,\"bankaccountnumber\":\"625154101\",\"bank\":54103,"
                + "\"currency\":[54102],\"company\":54101,\"acctstatus\":\"normal\"}],"
                + "\"bank_account\":[{\"id\":54113,\"accno\":\"625154101\",\"currency\":\"C541\",\"balance\":1000}],"
                + "\"cas_agentpaybill\":[{\"id\":54121,\"billstatus\":\"E\"}],"
                + "\"bei_bankagentpay\":[{\"id\":54131,\"billno\":\"BA54131\",\"billstatus\":\"C\",\"company\":54101,\"accountbank\":54110,"
                + "\"currency\":54102,\"amount\":300,\"paystate\":\"OP\",\"sourcebillid\":54121,\"entrys\":["
                + "{\"id\":54132,\"payeeacct\":\"625154998\",\"payeename\":\"P1\",\"recamount\":100,\"status\":\"OP\"},"
                + "{\"id\":54133,\"payeeacct\":\"625154999\",\"payeename\":\"P2\",\"recamount\":200,\"status\":\"OP\"}]}],"
                + "\"bei_updatestate\":[{\"id\":54141,\"billno\":\"US54141\",\"billstatus\":\"A\",\"company\":54101,\"sourcetype\":\"bei_bankagentpay\","
                + "\"entrys\":[{\"sourceentryid\":54132," + entry + "},{\"sourceentryid\":54133," + entry + "}]}],"
                + "\"host_setting\":[{\"id\":54051,\"name\":\"bei014\",\"value\":\"\"}]}");
        Host.run("op", "bei_bankagentpay", "commitbe", "54131");
        Host.run("op", "bei_bankagentpay", "syncstatus", "54131");
        assertEquals("TF", load(54131, "bei_bankagentpay").getString("paystate"));

        Host.run("op", "bei_updatestate", "submit", "54141");

        assertEquals("C", load(54141, "bei_updatestate").getString("billstatus"));
        DynamicObject bill = load(54131, "bei_bankagentpay");
        assertEquals("TS", bill.getString("paystate"));
        // Every entry goes to TS, so actamount becomes 100 + 200 = 300 and actcount becomes 2.
        assertTrue(bill.getDynamicObjectCollection("entrys").stream().allMatch(e -> "TS".equals(e.getString("status"))));
        assertEquals(0, bill.getBigDecimal("actamount").compareTo(new java.math.BigDecimal(300)));
        assertEquals(2, bill.getInt("actcount"));
        assertFalse(bill.getBoolean("isupdatingstatus"));
    }

    private static String entry26(long bankBillId) {
        // The bill number is "26BP" plus the id modulo 10000. For example, 26001231 % 10000 = 1231
        // gives "26BP1231", matching the fixture's bill numbers.
        return "{\"e_sourcebillid\":" + bankBillId + ",\"e_sourcebillno\":\"26BP" + bankBillId % 10000 + "\",\"sourceentryid\":" + bankBillId
                + ",\"paystatus\":\"NC\",\"statusnew\":\"TS\",\"reason\":\"paid, says the bank\"}";
    }

    /** 26001231's batch is unknown to the bank and is answered first; the bank refuses to query 26001232's batch. */
    @Test
    void aBatchTheBankRefusesToQueryIsNotUpdatedAfterAnUnknownOne() throws Exception {
        // The shared tail of both bank bills: audited, NC, with a submit time. The two bills
        // differ only in id, number and batchseqid.
        String bill = ",\"billstatus\":\"C\",\"company\":26001201,\"accountbank\":26001210,\"currency\":26001202,\"amount\":100,\"submittime\":\"2020-01-01 08:00:00\"";
        Host.load("{\"bos_org\":[{\"id\":26001201}],\"bd_currency\":[{\"id\":26001202,\"number\":\"C2612\"}],\"bd_finorginfo\":[{\"id\":26001203}],"
                + "\"bd_accountbanks\":[{\"id\":26001210,\"bankaccountnumber\":\"8826001210\",\"bank\":26001203,\"currency\":[26001202],\"company\":26001201}],"
                + "\"bank_account\":[{\"id\":26001213,\"accno\":\"8826001210\",\"currency\":\"C2612\",\"balance\":1000}],"
                + "\"bei_bankpaybill\":[{\"id\":26001231,\"billno\":\"26BP1231\",\"bankpaystate\":\"NC\",\"batchseqid\":\"26LOST\"" + bill + "},"
                + "{\"id\":26001232,\"billno\":\"26BP1232\",\"bankpaystate\":\"NC\",\"batchseqid\":\"26SENT\"" + bill + "}],"
                + "\"bei_updatestate\":[{\"id\":26001241,\"billno\":\"26US1241\",\"billstatus\":\"A\",\"company\":26001201,\"sourcetype\":\"bei_bankpaybill\","
                + "\"entrys\":[" + entry26(26001231) + "," + entry26(26001232) + "]}],"
                + "\"host_setting\":[{\"id\":54051,\"name\":\"bei014\",\"value\":\"\"}]}");
        // Replaces the queryPay handler: a query for batch 26SENT throws, and any other query,
        // including 26LOST's, goes to Payments.query.
        StandInBank.register("queryPay", request -> {
            if ("26SENT".equals(request.getJSONObject("body").getString("batchSeqId"))) {
                throw new IllegalStateException("query refused 26");
            }
            return Payments.query(request);
        });
        try {
            Host.run("op", "bei_updatestate", "submit", "26001241");
        } finally {
            // The default handler is put back in finally, so a failing submit cannot leave the
            // throwing handler in place for later tests.
            StandInBank.register("queryPay", Payments::query);
        }

        // Bill 26001231 is still changed to TS although the query for the second entry throws.
        // Bill 26001232 stays NC, and its entry records opstatus F with the exception's message.
        assertEquals("TS", load(26001231, "bei_bankpaybill").getString("bankpaystate"));
        assertEquals("NC", load(26001232, "bei_bankpaybill").getString("bankpaystate"));
        DynamicObject entry = load(26001241, "bei_updatestate").getDynamicObjectCollection("entrys").get(1);
        assertEquals("F", entry.getString("opstatus"));
        assertEquals("query refused 26", entry.getString("errmsg"));
    }
}
