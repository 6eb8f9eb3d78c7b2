/*
 * Covers electronic receipt matching: syncreceipt creates receipts from seeded bank transactions,
 * ReceiptMatchTask matches them to transaction details, and the cancelmatch and delete operations
 * undo a match. Dates come from the current day, and matching is read both from the receipt's
 * ismatch flag and match entries and from the detail's ismatchereceipt flag. A second test checks
 * that a detail whose receipt number appears twice matches only one receipt.
 */
package kd.tmc.bei.business.opservice.elec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

/** J20: matching downloaded receipts with their details, cancelling a match and deleting a receipt, as bin/host runs them. */
class ReceiptMatchTest {

    /**
     * Formats the date daysAgo days before today as yyyy-MM-dd.
     */
    private static String day(int daysAgo) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -daysAgo);
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
    }

    /**
     * Builds a bank transaction for account 6290001201 in C912 with serial "S" plus the id.
     */
    private static String trans(long id, int daysAgo, String direction, int amount) {
        return "{\"id\":" + id + ",\"accno\":\"6290001201\",\"currency\":\"C912\",\"transtime\":\"" + day(daysAgo)
                + " 10:00:00\",\"direction\":\"" + direction + "\",\"amount\":" + amount + ",\"balance\":0,\"oppaccno\":\"6290001299\","
                + "\"uniqueseq\":\"S" + id + "\"}";
    }

    /**
     * Builds a transaction detail that is not yet matched, with its receipt number and check flag
     * "F" plus the id.
     */
    private static String detail(long id, int daysAgo, int debit, int credit, String receiptNo) {
        return "{\"id\":" + id + ",\"company\":91200,\"accountbank\":91203,\"currency\":91201,\"bizdate\":\"" + day(daysAgo)
                + "\",\"debitamount\":" + debit + ",\"creditamount\":" + credit + ",\"receiptno\":\"" + receiptNo
                + "\",\"bankcheckflag\":\"F" + id + "\",\"datasource\":\"frombank\",\"ismatchereceipt\":false,\"isnoreceipt\":false}";
    }

    private static DynamicObject receipt(String receiptNo) {
        return Query.find("bei_elecreceipt", new QFilter("receiptno", "=", receiptNo).toArray()).get(0);
    }

    private static boolean matched(long detailId) {
        return Query.find("bei_transdetail", new QFilter("id", "=", detailId).toArray()).get(0).getBoolean("ismatchereceipt");
    }

    @Test
    void matchesByNumberThenByRulesAndCancelsAndDeletes() throws Exception {
        // Detail 91207 carries receipt number RS91204, so it can match by number. 91208 has an
        // unrelated number but the same day and a 250 credit as transaction 91205. Transaction
        // 91206 has no detail.
        Host.load("{\"bos_org\":[{\"id\":91200}],\"bd_currency\":[{\"id\":91201,\"number\":\"C912\"}],"
                + "\"bd_finorginfo\":[{\"id\":91202}],"
                + "\"bd_accountbanks\":[{\"id\":91203,\"bankaccountnumber\":\"6290001201\",\"bank\":91202,\"currency\":[91201],"
                + "\"company\":91200,\"createorg\":91200,\"acctstatus\":\"normal\",\"issetbankinterface\":true}],"
                + "\"bank_account\":[{\"accno\":\"6290001201\",\"currency\":\"C912\",\"balance\":0}],"
                + "\"bank_transaction\":[" + trans(91204, 2, "D", 100) + "," + trans(91205, 1, "C", 250) + "," + trans(91206, 1, "D", 40) + "],"
                + "\"bei_transdetail\":[" + detail(91207, 2, 100, 0, "RS91204") + "," + detail(91208, 1, 0, 250, "OTHER91208") + "],"
                + "\"bei_syncreceipt\":[{\"id\":91209,\"accountbank\":[91203],\"startdate\":\"" + day(2) + "\",\"enddate\":\"" + day(1) + "\"}]}");
        // The sync covers the last two days and produces receipts numbered RS plus the transaction
        // id, which the checks below look up.
        Host.run("op", "bei_syncreceipt", "syncreceipt", "91209");

        // Runs matching for this account only.
        Host.run("task", "kd.tmc.bei.business.task.ReceiptMatchTask", "bankaccountnumber=6290001201");

        DynamicObject byNumber = receipt("RS91204");
        assertTrue(byNumber.getBoolean("ismatch"));
        // The match entry records the detail's id and its check flag F91207.
        assertEquals(91207L, byNumber.getDynamicObjectCollection("matchdetailentry").get(0).getLong("e_transdetailid"));
        assertEquals("F91207", byNumber.getDynamicObjectCollection("matchdetailentry").get(0).getString("e_bankcheckflag"));
        assertTrue(receipt("RS91205").getBoolean("ismatch"));
        // A match by rules writes the receipt's number RS91205 onto detail 91208.
        assertEquals("RS91205", Query.find("bei_transdetail", new QFilter("id", "=", 91208L).toArray()).get(0).getString("receiptno"));
        assertTrue(matched(91207L) && matched(91208L));
        assertFalse(receipt("RS91206").getBoolean("ismatch"));

        // Both receipts are cancelled in one run; RS91206 was never matched and reports that
        // failure, while RS91205 is still unmatched.
        String out = Host.run("op", "bei_elecreceipt", "cancelmatch", receipt("RS91205").getPkValue().toString(),
                receipt("RS91206").getPkValue().toString());
        assertTrue(out.contains("操作失败，电子回单尚未匹配交易明细。"), out);
        assertFalse(receipt("RS91205").getBoolean("ismatch"));
        assertTrue(receipt("RS91205").getDynamicObjectCollection("matchdetailentry").isEmpty());
        // Cancelling also clears the detail's matched flag.
        assertFalse(matched(91208L));

        // Deleting the receipt matched by number also frees its detail 91207.
        Host.run("op", "bei_elecreceipt", "delete", byNumber.getPkValue().toString());
        assertTrue(Query.find("bei_elecreceipt", new QFilter("receiptno", "=", "RS91204").toArray()).isEmpty());
        assertFalse(matched(91207L));
    }

    @Test
    void matchesADetailToOnlyOneOfTwoReceiptsWithItsNumber() throws Exception {
        // Two unmatched receipts share the number 24RN1304, and one debit detail of 10 carries
        // that number.
        Host.load("{\"bos_org\":[{\"id\":24001300}],\"bd_currency\":[{\"id\":24001301,\"number\":\"C24M\"}],"
                + "\"bd_accountbanks\":[{\"id\":24001303,\"bankaccountnumber\":\"8824001303\",\"currency\":[24001301],"
                + "\"company\":24001300,\"createorg\":24001300,\"acctstatus\":\"normal\",\"issetbankinterface\":true}],"
                + "\"bei_elecreceipt\":[{\"id\":24001304,\"accountbank\":24001303,\"company\":24001300,\"receiptno\":\"24RN1304\","
                + "\"bizdate\":\"" + day(1) + "\",\"ismatch\":false},"
                + "{\"id\":24001305,\"accountbank\":24001303,\"company\":24001300,\"receiptno\":\"24RN1304\","
                + "\"bizdate\":\"" + day(1) + "\",\"ismatch\":false}],"
                + "\"bei_transdetail\":[{\"id\":24001306,\"company\":24001300,\"accountbank\":24001303,\"currency\":24001301,"
                + "\"bizdate\":\"" + day(1) + "\",\"debitamount\":10,\"creditamount\":0,\"receiptno\":\"24RN1304\","
                + "\"bankcheckflag\":\"24F1306\",\"ismatchereceipt\":false,\"isnoreceipt\":false}]}");

        Host.run("task", "kd.tmc.bei.business.task.ReceiptMatchTask", "bankaccountnumber=8824001303");

        List<DynamicObject> receipts = Query.find("bei_elecreceipt", new QFilter("accountbank", "=", 24001303L).toArray());
        // Exactly one receipt ends up matched and holds the only match entry, so the detail is not
        // matched twice.
        assertEquals(1, receipts.stream().filter(r -> r.getBoolean("ismatch")).count());
        assertEquals(1, receipts.stream().mapToInt(r -> r.getDynamicObjectCollection("matchdetailentry").size()).sum());
        assertTrue(matched(24001306L));
    }
}
