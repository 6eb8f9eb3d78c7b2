/*
 * Runs the notice-claim op on two unclaimed receipt details, then calls the claim write-back
 * service and its cancel on the detail that received a notice. The recpay rule is tied to the
 * account and sends notices for receipts whose opposite unit is "Customer 85", so one detail
 * matches and the other does not. After the op, the test checks the claim-center bill, the notice
 * number written back to the detail and the message sent to the rule's user. The second test
 * checks that a claim by a payment bill records that bill type on the detail and on its entry.
 */
package kd.tmc.bei.business.opservice.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

/** J13: a claim notice for an unclaimed receipt, then a claim write-back and its cancel, as bin/host runs them. */
class NoticeClaimTest {

    /**
     * Reads one transaction-detail row afresh on each call, so every assertion sees the stored
     * state after the preceding op; get(0) fails the test when no row has that id.
     */
    private static DynamicObject detail(long id) {
        return Query.find("bei_transdetail_cas", new QFilter("id", "=", id).toArray()).get(0);
    }

    @Test
    void noticeThenWriteBackAndCancel() throws Exception {
        // The rule's single entry has direction rec and opposite unit "Customer 85", and its
        // notify tag names user 85060. Detail 85062 fits this entry, while 85063 with "Somebody"
        // does not.
        Host.load("{\"bd_currency\":[{\"id\":85001,\"number\":\"C850\"}],\"bos_org\":[{\"id\":85002}],"
                + "\"bd_accountbanks\":[{\"id\":85003,\"bankaccountnumber\":\"6285000001\",\"company\":85002}],"
                + "\"cas_recpayrule\":[{\"id\":85061,\"number\":\"R85\",\"enable\":\"1\",\"accountbank\":[85003],\"entryentity\":[{\"e_rulesname\":\"Customer 85\","
                + "\"e_direction\":\"rec\",\"e_oppunit\":\"Customer 85\",\"e_savenotifi_TAG\":\"{\\\"userids\\\":[85060]}\"}]}],"
                + "\"cas_recbill\":[{\"id\":85050,\"billno\":\"REC-85050\",\"billstatus\":\"C\"}],"
                + "\"bei_transdetail_cas\":["
                + "{\"id\":85062,\"billno\":\"TD-85062\",\"company\":85002,\"accountbank\":85003,\"currency\":85001,\"creditamount\":66,\"receredtype\":\"0\",\"oppunit\":\"Customer 85\"},"
                + "{\"id\":85063,\"billno\":\"TD-85063\",\"company\":85002,\"accountbank\":85003,\"currency\":85001,\"creditamount\":12,\"receredtype\":\"0\",\"oppunit\":\"Somebody\"}]}");

        // The op succeeds for 85062 only; 85063 gets an error naming its bill number instead.
        String out = Host.run("op", "bei_transdetail_cas", "noticeclaim", "85062", "85063");
        assertTrue(out.contains("TD-85063：无法按方案通知认领") && out.contains("successPkIds: [85062]"), out);
        List<DynamicObject> notices = Query.find("cas_claimcenterbill", new QFilter("sourceid", "=", "85062").toArray());
        assertEquals(1, notices.size());
        assertEquals(notices.get(0).getString("billno"), detail(85062).getString("claimnoticebillno"));
        // A detail without a notice keeps an empty claim notice number.
        assertEquals("", detail(85063).getString("claimnoticebillno"));
        // The message is looked up by the user-id list that the rule's notify tag holds, and its
        // title counts one payment to claim.
        assertTrue(Query.find("host_message", new QFilter("userids", "=", "[85060]").toArray()).get(0)
                .getString("title").startsWith("1笔款项需要认领"));

        // The bill is passed as entity:id; writing back sets the detail to claimed, with way claim
        // and one entry carrying the receipt bill's number.
        Host.run("call", "kd.tmc.bei.business.opservice.detail.WriteBackFromClaimService", "writeBack", "[85062]", "cas_recbill:85050");
        assertEquals("3", detail(85062).getString("receredtype"));
        assertEquals("claim", detail(85062).getString("receredway"));
        assertEquals("REC-85050", detail(85062).getDynamicObjectCollection("recedbillentry").get(0).getString("e_recedbillnumber"));
        // Cancelling with the same detail and bill resets the claim type to 0 and leaves no entry
        // behind.
        Host.run("call", "kd.tmc.bei.business.opservice.detail.WriteBackFromClaimService", "cancelWriteBack", "[85062]", "cas_recbill:85050");
        assertEquals("0", detail(85062).getString("receredtype"));
        assertTrue(detail(85062).getDynamicObjectCollection("recedbillentry").isEmpty());
    }

    @Test
    void aPaymentBillClaimIsRecordedAsAPaymentBill() throws Exception {
        // Only a payment bill and a debit detail are loaded, since the write-back call needs
        // nothing else.
        Host.load("{\"cas_paybill\":[{\"id\":26002901,\"billno\":\"26PAY-2901\",\"billstatus\":\"C\"}],"
                + "\"bei_transdetail_cas\":[{\"id\":26002902,\"billno\":\"26TD-2902\",\"debitamount\":77,\"receredtype\":\"0\"}]}");

        // The "cas_paybill:" prefix is what the assertions below find stored as the bill type,
        // both on the detail and on its entry.
        Host.run("call", "kd.tmc.bei.business.opservice.detail.WriteBackFromClaimService", "writeBack", "[26002902]", "cas_paybill:26002901");
        assertEquals("cas_paybill", detail(26002902).getString("recedbilltype"));
        assertEquals("cas_paybill", detail(26002902).getDynamicObjectCollection("recedbillentry").get(0).getString("e_recedbilltype"));
    }
}
