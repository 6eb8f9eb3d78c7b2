/*
 * Tests undoing matches and entries between transaction details and the pay or receipt bills
 * created from them. It covers the cancelmatch and cancelenter operations and the same-name
 * transfer helper that deletes a shared bill. Each test seeds rows, runs one operation or helper
 * call over several ids, then reads the rows back. It checks that accepted ids were reset and
 * refused ones left unchanged. In the seeded data, receredtype "3" with receredway "rule" marks a
 * detail entered by rule, and "0" is the state expected after cancelling.
 */
package kd.tmc.bei.business.opservice.recpaydetail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

/** J12: cancelling a match returns the detail and the bill to unmatched; cancelling an entry whose bill is audited is refused. */
class RecPayCancelMatchTest {

    /**
     * get(0) throws when the row is gone, so deleted bills are checked with
     * Query.find(...).isEmpty() instead.
     */
    private static DynamicObject one(String entity, long id) {
        return Query.find(entity, new QFilter("id", "=", id).toArray()).get(0);
    }

    @Test
    void cancelMatchUndoesBothSides() throws Exception {
        // Bill 83010 and detail 83020 share check flag F83010 and amount 100, so they can match.
        // Detail 83021 has no flag and is never matched.
        Host.load("{\"bd_currency\":[{\"id\":83001,\"number\":\"C830\"}],\"bos_org\":[{\"id\":83002}],"
                + "\"bd_accountbanks\":[{\"id\":83003,\"bankaccountnumber\":\"6283000001\",\"company\":83002}],"
                + "\"cas_paybill\":[{\"id\":83010,\"billno\":\"PAY-83010\",\"billstatus\":\"D\",\"org\":83002,\"actpayamt\":100,"
                + "\"dpcurrency\":83001,\"payeracctbank\":83003,\"bankcheckflag\":\"F83010\",\"matchflag\":\"0\",\"unmatchamountpay\":100,"
                + "\"bankcheckentity\":[{\"ebankcheckflag\":\"F83010\"}]}],"
                + "\"bei_transdetail_cas\":["
                + "{\"id\":83020,\"billno\":\"TD-83020\",\"company\":83002,\"accountbank\":83003,\"currency\":83001,\"debitamount\":100,\"creditamount\":0,\"bankcheckflag\":\"F83010\",\"receredtype\":\"0\"},"
                + "{\"id\":83021,\"billno\":\"TD-83021\",\"company\":83002,\"accountbank\":83003,\"currency\":83001,\"debitamount\":55,\"creditamount\":0,\"receredtype\":\"0\"}]}");
        // The match must happen first so that cancelmatch has something to undo.
        Host.run("op", "bei_transdetail_cas", "matchbill", "83020");

        String out = Host.run("op", "bei_intelpay", "cancelmatch", "83020", "83021");
        // 83021 was never matched or entered, so it is refused, while 83020 is still processed in
        // the same run.
        assertTrue(out.contains("交易明细编号：TD-83021未入账，不能取消匹配。"), out);
        DynamicObject detail = one("bei_transdetail_cas", 83020);
        assertEquals("0", detail.getString("receredtype"));
        assertEquals("", detail.getString("recedbillnumber"));
        assertTrue(detail.getDynamicObjectCollection("recedbillentry").isEmpty());
        DynamicObject bill = one("cas_paybill", 83010);
        // Cancelling sets the bill's matchflag back to "0" and restores unmatchamountpay to the
        // full 100.
        assertEquals("0", bill.getString("matchflag"));
        assertEquals(0, bill.getBigDecimal("unmatchamountpay").compareTo(new java.math.BigDecimal(100)));
    }

    @Test
    void cancelEnterIsRefusedWhileTheGeneratedBillIsNotADraft() throws Exception {
        // Each detail's recedbillnumber names its own bill: 83130 points to PAY-83131, whose
        // status is "C", and 83132 points to PAY-83133, whose status is "A".
        Host.load("{\"bos_org\":[{\"id\":83102}],"
                + "\"cas_paybill\":[{\"id\":83131,\"billno\":\"PAY-83131\",\"billstatus\":\"C\",\"sourcebillid\":83130},"
                + "{\"id\":83133,\"billno\":\"PAY-83133\",\"billstatus\":\"A\",\"sourcebillid\":83132}],"
                + "\"bei_transdetail_cas\":["
                + "{\"id\":83130,\"billno\":\"TD-83130\",\"company\":83102,\"debitamount\":30,\"receredtype\":\"3\",\"receredway\":\"rule\",\"recedbillnumber\":\"PAY-83131\"},"
                + "{\"id\":83132,\"billno\":\"TD-83132\",\"company\":83102,\"debitamount\":40,\"receredtype\":\"3\",\"receredway\":\"rule\",\"recedbillnumber\":\"PAY-83133\"}]}");

        String out = Host.run("op", "bei_intelpay", "cancelenter", "83130", "83132");
        // The draft check is made for each detail: 83130 fails because its bill's status is "C",
        // and 83132 with status "A" is listed in successPkIds.
        assertTrue(out.contains("error 83130: 操作失败。交易明细编号：TD-83130生成的付款单不是暂存状态，不能取消入账，请先对付款单进行处理。"), out);
        assertTrue(out.contains("successPkIds: [83132]"), out);
    }

    @Test
    void cancellingASameNameTransferEntryDeletesItsBillAndResetsBothDetails() throws Exception {
        // This fragment closes a detail's JSON object and points both details at the same bill,
        // PAY-83292.
        String entry = ",\"receredtype\":\"3\",\"receredway\":\"rule\",\"recedbillnumber\":\"PAY-83292\",\"recedbillentry\":[{\"e_recedbilltype\":\"cas_paybill\","
                + "\"e_recedbillnumber\":\"PAY-83292\",\"e_recedbillid\":83292}]}";
        // The two accounts belong to one organisation. Each detail's oppunit is that
        // organisation's name and its oppbanknumber is the other account, which makes 83290 and
        // 83291 a pay/receive pair. The bot links join both sides to bill 83292.
        Host.load("{\"bos_org\":[{\"id\":83202,\"name\":\"Org 832\"}],"
                + "\"bd_accountbanks\":[{\"id\":83294,\"bankaccountnumber\":\"6283200094\",\"company\":83202,\"openorg\":83202},"
                + "{\"id\":83295,\"bankaccountnumber\":\"6283200095\",\"company\":83202,\"openorg\":83202}],"
                + "\"cas_paybill\":[{\"id\":83292,\"billno\":\"PAY-83292\",\"billstatus\":\"A\"}],"
                + "\"bei_transdetail_cas\":[{\"id\":83290,\"billno\":\"TD-83290\",\"accountbank\":83294,\"debitamount\":500,\"oppunit\":\"Org 832\",\"oppbanknumber\":\"6283200095\"" + entry + ","
                + "{\"id\":83291,\"billno\":\"TD-83291\",\"accountbank\":83295,\"creditamount\":500,\"oppunit\":\"Org 832\",\"oppbanknumber\":\"6283200094\"" + entry + "],"
                + "\"host_botplink\":[{\"id\":83296,\"sourceentity\":\"bei_intelpay\",\"sourceid\":83290,\"targetentity\":\"cas_paybill\",\"targetid\":83292},"
                + "{\"id\":83297,\"sourceentity\":\"bei_intelrec\",\"sourceid\":83291,\"targetentity\":\"cas_paybill\",\"targetid\":83292}]}");

        // The helper takes a JSON array of "entity:id" strings plus the bill entity. Only the pay
        // side is passed, yet the receive side 83291 must also lose its bill entry.
        Host.run("call", "kd.tmc.bei.business.opservice.helper.DealTheSameNameTransHelper", "dealCancleRuleSameNameTrans", "[\"bei_intelpay:83290\"]", "cas_paybill");
        assertTrue(Query.find("cas_paybill", new QFilter("id", "=", 83292L).toArray()).isEmpty());
        assertEquals("0", one("bei_transdetail_cas", 83290).getString("receredtype"));
        assertTrue(one("bei_transdetail_cas", 83291).getDynamicObjectCollection("recedbillentry").isEmpty());
    }

    @Test
    void cancelEnterDeletesTheSavedRecBillAndLeavesTheDetailPending() throws Exception {
        // Receipt bill 83310 is in status "A" and belongs to detail 83320; 83311 is in status "C"
        // and belongs to detail 83321.
        Host.load("{\"bos_org\":[{\"id\":83302}],"
                + "\"cas_recbill\":[{\"id\":83310,\"billno\":\"REC-83310\",\"billstatus\":\"A\",\"sourcebillid\":83320},"
                + "{\"id\":83311,\"billno\":\"REC-83311\",\"billstatus\":\"C\",\"sourcebillid\":83321}],"
                + "\"bei_intelrec\":[" + entered(83320, 83310) + "," + entered(83321, 83311) + "]}");

        String out = Host.run("op", "bei_intelrec", "cancelenter", "83320", "83321");

        assertTrue(out.contains("error 83321: 操作失败。交易明细编号：TD-83321生成的收款单不是暂存状态，不能取消入账，请先对收款单进行处理。"), out);
        // The draft bill of the accepted detail is deleted.
        assertTrue(Query.find("cas_recbill", new QFilter("id", "=", 83310L).toArray()).isEmpty());
        DynamicObject detail = one("bei_intelrec", 83320);
        assertEquals("0", detail.getString("receredtype"));
        assertEquals("", detail.getString("receredway"));
        assertEquals("", detail.getString("recedbillnumber"));
        assertTrue(detail.getDynamicObjectCollection("recedbillentry").isEmpty());
        // The refused detail keeps both its bill and its entered state.
        assertEquals(1, Query.find("cas_recbill", new QFilter("id", "=", 83311L).toArray()).size());
        assertEquals("3", one("bei_intelrec", 83321).getString("receredtype"));
    }

    @Test
    void aSameNameDetailWithoutBillDoesNotStopTheOthersBeingCancelled() throws Exception {
        String entry = ",\"receredtype\":\"3\",\"receredway\":\"rule\",\"recedbillnumber\":\"26PAY-1603\",\"recedbillentry\":[{\"e_recedbilltype\":\"cas_paybill\","
                + "\"e_recedbillnumber\":\"26PAY-1603\",\"e_recedbillid\":26001603}]}";
        // Detail 26001613 has the same counterpart as 26001611 but no recedbillentry, so it has no
        // bill to delete.
        String sameName = "\"oppunit\":\"Org 2616\",\"oppbanknumber\":\"8826001602\"";
        Host.load("{\"bos_org\":[{\"id\":26001600,\"name\":\"Org 2616\"}],"
                + "\"bd_accountbanks\":[{\"id\":26001601,\"bankaccountnumber\":\"8826001601\",\"company\":26001600,\"openorg\":26001600},"
                + "{\"id\":26001602,\"bankaccountnumber\":\"8826001602\",\"company\":26001600,\"openorg\":26001600}],"
                + "\"cas_paybill\":[{\"id\":26001603,\"billno\":\"26PAY-1603\",\"billstatus\":\"A\"}],"
                + "\"bei_transdetail_cas\":[{\"id\":26001611,\"billno\":\"26TD-1611\",\"accountbank\":26001601,\"debitamount\":500," + sameName + entry + ","
                + "{\"id\":26001612,\"billno\":\"26TD-1612\",\"accountbank\":26001602,\"creditamount\":500,\"oppunit\":\"Org 2616\",\"oppbanknumber\":\"8826001601\"" + entry + ","
                + "{\"id\":26001613,\"billno\":\"26TD-1613\",\"accountbank\":26001601,\"debitamount\":9,\"receredtype\":\"3\"," + sameName + "}],"
                + "\"host_botplink\":[{\"id\":26001621,\"sourceentity\":\"bei_intelpay\",\"sourceid\":26001611,\"targetentity\":\"cas_paybill\",\"targetid\":26001603},"
                + "{\"id\":26001622,\"sourceentity\":\"bei_intelrec\",\"sourceid\":26001612,\"targetentity\":\"cas_paybill\",\"targetid\":26001603}]}");

        // 26001613 comes first in the list, so the pair after it is processed only if that detail
        // does not stop the call.
        Host.run("call", "kd.tmc.bei.business.opservice.helper.DealTheSameNameTransHelper", "dealCancleRuleSameNameTrans",
                "[\"bei_intelpay:26001613\",\"bei_intelpay:26001611\"]", "cas_paybill");
        assertTrue(Query.find("cas_paybill", new QFilter("id", "=", 26001603L).toArray()).isEmpty());
        assertEquals("0", one("bei_transdetail_cas", 26001611).getString("receredtype"));
        assertEquals("0", one("bei_transdetail_cas", 26001612).getString("receredtype"));
    }

    /** A receipt detail entered by rule with the receipt bill it generated. */
    private static String entered(long id, long billId) {
        // The bill number is "REC-" plus billId, which matches the billno loaded for that bill.
        // For example, entered(83320, 83310) gives recedbillnumber REC-83310 and e_recedbillid
        // 83310.
        return "{\"id\":" + id + ",\"billno\":\"TD-" + id + "\",\"company\":83302,\"creditamount\":80,\"receredtype\":\"3\",\"receredway\":\"rule\","
                + "\"isreced\":true,\"recedbilltype\":\"cas_recbill\",\"recedbillnumber\":\"REC-" + billId + "\",\"recedbillentry\":[{\"e_recedbilltype\":\"cas_recbill\","
                + "\"e_recedbillnumber\":\"REC-" + billId + "\",\"e_recedbillid\":" + billId + ",\"e_amount\":80}]}";
    }
}
