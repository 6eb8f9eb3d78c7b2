/*
 * Drives failed-payment repay end to end through Host. It loads one paying account, two bank
 * payment bills and two agent-pay bills, then commits and syncs them so some end failed. It then
 * runs repay and checks which bills pass. A bank payment bill is accepted only in the failed pay
 * state, and repay queries the bank again first, so a return message cleared beforehand comes back
 * filled. An agent-pay bill created in an earlier accounting period than the current one is
 * refused; that check relies on the period and cash-management rows in the fixture.
 */
package kd.tmc.bei.business.opservice.bankpay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** J6 repay of failed bank payment and agent-pay bills, as bin/host runs it. */
class BankRepayTest {

    /**
     * Day 1 of the current month. The periods start at MONTH minus one month and at MONTH, so
     * today lies in the second, and an agent bill created at MONTH.minusMonths(1) lies in the
     * first.
     */
    private static final LocalDate MONTH = LocalDate.now().withDayOfMonth(1);

    /**
     * Bill 53031 pays 625153998, which no bank account holds, so its payment fails. Bill 53032
     * pays 625153002, an existing account with balance 0, paid from 625153001's balance of 1000,
     * so it does not end failed. Agent bill 53071 is created today and 53072 in the previous
     * month.
     */
    private static final String DATA = "{"
            + "\"bos_org\":[{\"id\":53001,\"number\":\"O53001\"}],"
            + "\"bd_currency\":[{\"id\":53002,\"number\":\"C513\"}],"
            + "\"bd_finorginfo\":[{\"id\":53003,\"name\":\"B53003\"}],"
            + "\"bd_accountbanks\":[{\"id\":53010,\"bankaccountnumber\":\"625153001\",\"bank\":53003,\"currency\":[53002],"
            + "\"company\":53001,\"acctstatus\":\"normal\"}],"
            + "\"bank_account\":[{\"id\":53013,\"accno\":\"625153001\",\"currency\":\"C513\",\"balance\":1000},"
            + "{\"id\":53014,\"accno\":\"625153002\",\"currency\":\"C513\",\"balance\":0}],"
            + "\"cas_paybill\":[{\"id\":53021,\"billstatus\":\"E\"},{\"id\":53022,\"billstatus\":\"E\"}],"
            + "\"bei_bankpaybill\":[" + payBill(53031, 53021, "625153998") + "," + payBill(53032, 53022, "625153002") + "],"
            + "\"cas_agentpaybill\":[{\"id\":53061,\"billstatus\":\"E\"},{\"id\":53062,\"billstatus\":\"E\"}],"
            + "\"bei_bankagentpay\":[" + agentBill(53071, 53061, LocalDate.now()) + "," + agentBill(53072, 53062, MONTH.minusMonths(1)) + "],"
            + "\"bd_periodtype\":[{\"id\":53081,\"number\":\"PT53081\"}],"
            + "\"bd_period\":[" + period(53082, MONTH.minusMonths(1)) + "," + period(53083, MONTH) + "],"
            + "\"cas_cashmgtinit\":[{\"id\":53084,\"org\":53001,\"periodtype\":53081}]}";

    /** An audited bill in pay state OP; 625153998 is not held by the bank, so its payment fails. */
    private static String payBill(long id, long srcId, String payeeAcct) {
        // The source link is a cas_paybill in billstatus E, and accountbank 53010 is the account
        // numbered 625153001.
        return "{\"id\":" + id + ",\"billno\":\"BP" + id + "\",\"billstatus\":\"C\",\"bankpaystate\":\"OP\","
                + "\"company\":53001,\"srcbilltype\":\"cas_paybill\",\"sourcebillid\":" + srcId + ","
                + "\"accountbank\":53010,\"currency\":53002,\"amount\":100,\"payeename\":\"P\",\"payeeacct\":\"" + payeeAcct + "\"}";
    }

    /** An audited agent-pay bill created on that day whose one payment fails (625153997 is unknown). */
    private static String agentBill(long id, long srcId, LocalDate created) {
        return "{\"id\":" + id + ",\"billno\":\"BA" + id + "\",\"billstatus\":\"C\",\"company\":53001,\"createtime\":\""
                + created + " 10:00:00\",\"accountbank\":53010,\"currency\":53002,\"amount\":50,\"paystate\":\"OP\","
                + "\"sourcebillid\":" + srcId + ",\"entrys\":[{\"payeeacct\":\"625153997\",\"payeename\":\"P1\","
                + "\"recamount\":50,\"status\":\"OP\"}]}";
    }

    /**
     * The period runs from begin to the day before the same day next month. A begin on day 1 of a
     * 31-day month gives an end on day 31.
     */
    private static String period(long id, LocalDate begin) {
        return "{\"id\":" + id + ",\"periodtype\":53081,\"begindate\":\"" + begin + "\",\"enddate\":\""
                + begin.plusMonths(1).minusDays(1) + "\"}";
    }

    /**
     * Commit then sync is the order that leaves 53031 failed, and repay checks the pay state that
     * sync wrote.
     */
    @Test
    void failedBillsPassRepayAfterAForcedQueryAndOthersAreRefused() throws Exception {
        Host.load(DATA);
        Host.run("op", "bei_bankpaybill", "commitbe", "53031", "53032");
        Host.run("op", "bei_bankagentpay", "commitbe", "53071", "53072");
        Host.run("op", "bei_bankpaybill", "syncstatus", "53031", "53032");
        Host.run("op", "bei_bankagentpay", "syncstatus", "53071", "53072");
        DynamicObject failed = BusinessDataServiceHelper.loadSingle(53031L, "bei_bankpaybill");
        // The message is blanked and saved, so the later check on bankreturnmsg can pass only if
        // repay's forced query wrote the bank's answer back.
        failed.set("bankreturnmsg", "");
        SaveServiceHelper.save(new DynamicObject[]{failed});

        // Both bills go in one call. The output lists successful ids and per-bill errors
        // separately, so the refusal of 53032 does not stop 53031.
        String out = Host.run("op", "bei_bankpaybill", "repay", "53031", "53032");

        assertTrue(out.contains("successPkIds: [53031]"), out);
        assertTrue(out.contains("error 53032: 付款状态为“交易失败”的单据才能进行失败重付。"), out);
        // the forced query asked the bank again and wrote its answer back
        assertEquals("收款账号625153998不存在。",
                BusinessDataServiceHelper.loadSingle(53031L, "bei_bankpaybill").getString("bankreturnmsg"));

        // 53071 passes because its creation day lies in the current period. 53072, created in the
        // previous period, gets the cross-period refusal, reported with no bill id as "error
        // null".
        assertTrue(Host.run("op", "bei_bankagentpay", "repay", "53071").contains("success: true"));
        out = Host.run("op", "bei_bankagentpay", "repay", "53072");
        assertTrue(out.contains("error null: 失败重付不支持跨期操作,可打回到出纳代发单查询界面操作失败重付。"), out);
    }
}
