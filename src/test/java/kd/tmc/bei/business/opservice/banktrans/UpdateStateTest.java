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

/** J7 manual correction of a bank payment bill's pay state by a pay-state change bill, as bin/host runs it. */
class UpdateStateTest {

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
        Host.run("op", "bei_bankpaybill", "commitbe", "54031");
        Host.run("op", "bei_bankpaybill", "syncstatus", "54031");
        assertEquals("TF", load(54031, "bei_bankpaybill").getString("bankpaystate"));

        String out = Host.run("op", "bei_updatestate", "submit", "54042");
        assertTrue(out.contains("error 54042: BP54031:请填写“原因”字段。"), out);

        // bei014: a change to TS needs approval, so submit only flags the bank bill; unsubmit clears it
        Host.run("op", "bei_updatestate", "submit", "54041");
        assertEquals("B", load(54041, "bei_updatestate").getString("billstatus"));
        assertTrue(load(54031, "bei_bankpaybill").getBoolean("isupdatingstatus"));
        Host.run("op", "bei_updatestate", "unsubmit", "54041");
        assertFalse(load(54031, "bei_bankpaybill").getBoolean("isupdatingstatus"));
        assertEquals("", load(54041, "bei_updatestate").getDynamicObjectCollection("entrys").get(0).getString("confirmcontent"));

        Host.load("{\"host_setting\":[{\"id\":54051,\"name\":\"bei014\",\"value\":\"\"}]}");
        Host.run("op", "bei_updatestate", "submit", "54041");

        assertEquals("C", load(54041, "bei_updatestate").getString("billstatus"));
        DynamicObject bill = load(54031, "bei_bankpaybill");
        assertEquals("TS", bill.getString("bankpaystate"));
        assertEquals("paid, the bank confirmed it", bill.getString("bankreturnmsg"));
        assertTrue(bill.getBoolean("isupdatestate"));
        assertFalse(bill.getBoolean("isupdatingstatus"));
    }

    @Test
    void aChangeToFailureAsksForARepeatCheck() throws Exception {
        Host.load(DATA);
        Host.load("{\"host_setting\":[{\"id\":54051,\"name\":\"bei014\",\"value\":\"\"}]}");

        Host.run("op", "bei_updatestate", "submit", "54043");

        assertEquals("TF", load(54032, "bei_bankpaybill").getString("bankpaystate"));
        DynamicObject message = QueryServiceHelper.queryOne("host_mqmessage", "body",
                new QFilter[]{new QFilter("topic", "=", "fcs.inspect"), new QFilter("body", "like", "%54032%")});
        assertTrue(message != null && message.getString("body").contains("\"bankAcct\":54010"));
    }
}
