/*
 * Sends failed bank bills of three kinds back to their source bills and checks the refusals. Each
 * bill is first committed and synced, so the bank's outcome is on it. Payee 625152998, subaccount
 * 625152999 and payee 625152997 have no bank_account row, while payment bill 52032 pays the held
 * account 625152002. Bit-back marks a bill F and its source isbitback, and copies the
 * bitbackopinion argument to the source. It refuses a paid bill and one already sent back.
 */
package kd.tmc.bei.business.opservice.bankpay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** J5 bit-back of failed bank payment, transfer and agent-pay bills, as bin/host runs it. */
class BankBitBackTest {

    /**
     * Source bills start in status E (cas) or P (fca), and every bank bill starts in status C with
     * pay state OP.
     */
    private static final String DATA = "{"
            + "\"bos_org\":[{\"id\":52001,\"number\":\"O52001\"}],"
            + "\"bd_currency\":[{\"id\":52002,\"number\":\"C512\"}],"
            + "\"bd_finorginfo\":[{\"id\":52003,\"name\":\"B52003\"}],"
            + "\"bd_accountbanks\":[" + acct(52010, "625152001") + "," + acct(52012, "625152999") + "],"
            + "\"bank_account\":[{\"id\":52013,\"accno\":\"625152001\",\"currency\":\"C512\",\"balance\":1000},"
            + "{\"id\":52014,\"accno\":\"625152002\",\"currency\":\"C512\",\"balance\":0}],"
            + "\"cas_paybill\":[{\"id\":52021,\"billstatus\":\"E\"},{\"id\":52022,\"billstatus\":\"E\"}],"
            + "\"bei_bankpaybill\":[" + payBill(52031, 52021, "625152998") + "," + payBill(52032, 52022, "625152002") + "],"
            + "\"fca_transdownbill\":[{\"id\":52041,\"billstatus\":\"P\"}],"
            + "\"bei_banktransdownbill\":[{\"id\":52051,\"billno\":\"BT52051\",\"billstatus\":\"C\",\"company\":52001,"
            + "\"accountbank\":52010,\"currency\":52002,\"paystate\":\"OP\",\"sourcetype\":\"fca_transdownbill\","
            + "\"sourcebillid\":52041,\"entrys\":[{\"subacct\":52012,\"transamt\":100,\"status\":\"OP\"}]}],"
            + "\"cas_agentpaybill\":[{\"id\":52061,\"billstatus\":\"E\"}],"
            + "\"bei_bankagentpay\":[{\"id\":52071,\"billno\":\"BA52071\",\"billstatus\":\"C\",\"company\":52001,"
            + "\"accountbank\":52010,\"currency\":52002,\"amount\":50,\"paystate\":\"OP\",\"sourcebillid\":52061,"
            + "\"entrys\":[{\"payeeacct\":\"625152997\",\"payeename\":\"P1\",\"recamount\":50,\"status\":\"OP\"}]}]}";

    /**
     * Both bd_accountbanks entries share bank, currency and company; only 625152001 also has a
     * bank_account row.
     */
    private static String acct(long id, String accNo) {
        return "{\"id\":" + id + ",\"bankaccountnumber\":\"" + accNo + "\",\"bank\":52003,\"currency\":[52002],"
                + "\"company\":52001,\"acctstatus\":\"normal\"}";
    }

    /** An audited bill in pay state OP; 625152998 is not held by the bank, so its payment fails. */
    private static String payBill(long id, long srcId, String payeeAcct) {
        // Each bill pays 100 from account 52010, whose number 625152001 holds 1000 at the bank.
        return "{\"id\":" + id + ",\"billno\":\"BP" + id + "\",\"billstatus\":\"C\",\"bankpaystate\":\"OP\","
                + "\"company\":52001,\"srcbilltype\":\"cas_paybill\",\"sourcebillid\":" + srcId + ","
                + "\"accountbank\":52010,\"currency\":52002,\"amount\":100,\"payeename\":\"P\",\"payeeacct\":\"" + payeeAcct + "\"}";
    }

    private static DynamicObject load(long id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    @Test
    void sendsFailedBillsBackToTheirSourcesAndRefusesPaidOnes() throws Exception {
        Host.load(DATA);
        // Commit comes before sync, and sync before bit-back, so each bill carries its bank
        // outcome when bit-back checks it.
        Host.run("op", "bei_bankpaybill", "commitbe", "52031", "52032");
        Host.run("op", "bei_banktransdownbill", "commitbe", "52051");
        Host.run("op", "bei_bankagentpay", "commitbe", "52071");
        Host.run("op", "bei_bankpaybill", "syncstatus", "52031", "52032");
        Host.run("op", "bei_banktransdownbill", "syncstatus", "52051");
        Host.run("op", "bei_bankagentpay", "syncstatus", "52071");

        // The opinion given here must arrive on source 52021, as checked below.
        String out = Host.run("op", "bei_bankpaybill", "bitback", "52031", "52032", "bitbackopinion=wrong payee");

        // 52032's payment went through, so it is refused and keeps status C.
        assertTrue(out.contains("error 52032: 只有暂存或者交易失败的银行付款单才可以打回。"), out);
        assertEquals("C", load(52032, "bei_bankpaybill").getString("billstatus"));
        DynamicObject bill = load(52031, "bei_bankpaybill");
        assertEquals("F", bill.getString("billstatus"));
        assertTrue(bill.getBoolean("isbitback"));
        DynamicObject source = load(52021, "cas_paybill");
        assertTrue(source.getBoolean("isbitback"));
        assertEquals("wrong payee", source.getString("bitbackopinion"));

        Host.run("op", "bei_banktransdownbill", "bitback", "52051", "bitbackopinion=no account");
        // No opinion is given for the agent-pay bill, and only isbitback is checked on its source.
        Host.run("op", "bei_bankagentpay", "bitback", "52071");

        assertEquals("F", load(52051, "bei_banktransdownbill").getString("billstatus"));
        assertEquals("no account", load(52041, "fca_transdownbill").getString("bitbackopinion"));
        assertEquals("F", load(52071, "bei_bankagentpay").getString("billstatus"));
        assertTrue(load(52061, "cas_agentpaybill").getBoolean("isbitback"));
        // A second bit-back of a bill that has already been sent back is refused.
        out = Host.run("op", "bei_bankagentpay", "bitback", "52071");
        assertTrue(out.contains("error 52071: 单据已经打回，不能再次打回。"), out);
    }
}
