/*
 * Tests how ViewReceiptService and the viewreceipt operation map a payment bill, a transaction
 * detail or another source bill to the electronic receipts linked to it. Each test seeds rows with
 * Host.load, as one JSON object keyed by entity name. It then drives the code through Host.run,
 * with "call" for a service method or "op" for an operation, and compares the printed text. The
 * link from a bill to a receipt comes from one of several places: a shared bank check flag, an
 * internal-bank receipt record, a query scheme matching field values, or a bot link to a
 * downstream pay bill.
 */
package kd.tmc.bei.business.opservice.elec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

/** J21: the receipts of a payment bill and of a detail, as bin/host calls ViewReceiptService and runs viewreceipt. */
class ViewReceiptTest {

    @Test
    void findsTheReceiptsOfAPayBillAndOfADetail() throws Exception {
        // One date, the day before the run, is used for the bank transaction time, the detail's
        // bizdate and the sync window, so all three fall on the same day.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        String day = new SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime());
        // Several values line up here. Detail 91305 has receipt number RS91304 and check flag
        // PAY91305, and pay bill 91307 has the same flag in its bankcheckentity. Detail 91306 has
        // an empty receipt number and is used for the refusal case. The host_setting row names the
        // print template for the receipt entity.
        Host.load("{\"bos_org\":[{\"id\":91300}],\"bd_currency\":[{\"id\":91301,\"number\":\"C913\"}],"
                + "\"bd_finorginfo\":[{\"id\":91302}],"
                + "\"bd_accountbanks\":[{\"id\":91303,\"bankaccountnumber\":\"6290001301\",\"bank\":91302,\"currency\":[91301],"
                + "\"company\":91300,\"createorg\":91300,\"acctstatus\":\"normal\",\"issetbankinterface\":true}],"
                + "\"bank_account\":[{\"accno\":\"6290001301\",\"currency\":\"C913\",\"balance\":0}],"
                + "\"bank_transaction\":[{\"id\":91304,\"accno\":\"6290001301\",\"currency\":\"C913\",\"transtime\":\"" + day
                + " 10:00:00\",\"direction\":\"D\",\"amount\":100,\"balance\":0,\"uniqueseq\":\"S91304\"}],"
                + "\"bei_transdetail\":[{\"id\":91305,\"company\":91300,\"accountbank\":91303,\"bizdate\":\"" + day + "\","
                + "\"debitamount\":100,\"receiptno\":\"RS91304\",\"bankcheckflag\":\"PAY91305\",\"ismatchereceipt\":false,\"isnoreceipt\":false},"
                + "{\"id\":91306,\"company\":91300,\"accountbank\":91303,\"bizdate\":\"" + day + "\",\"debitamount\":5,\"receiptno\":\"\"}],"
                + "\"cas_paybill\":[{\"id\":91307,\"payeracctbank\":91303,\"bankcheckentity\":[{\"ebankcheckflag\":\"PAY91305\"}]}],"
                + "\"bei_syncreceipt\":[{\"id\":91308,\"accountbank\":[91303],\"startdate\":\"" + day + "\",\"enddate\":\"" + day + "\"}],"
                + "\"host_setting\":[{\"id\":91309,\"name\":\"printtpl.bei_elecreceipt\",\"value\":\"bei_elecreceipt_print\"}]}");
        Host.run("op", "bei_syncreceipt", "syncreceipt", "91308");
        Host.run("task", "kd.tmc.bei.business.task.ReceiptMatchTask", "bankaccountnumber=6290001301");
        // get(0) throws if the sync created no receipt with this number, which stops the test
        // before any lookup.
        Object receiptId = Query.find("bei_elecreceipt", new QFilter("receiptno", "=", "RS91304").toArray()).get(0).getPkValue();
        String view = "kd.tmc.bei.business.opservice.elec.ViewReceiptService";

        // The result prints as a map from bill id to a list of receipt ids, followed by a newline.
        assertEquals("{91307:[" + receiptId + "]}\n", Host.run("call", view, "findReceiptIdByids", "cas_paybill", "[91307]"));
        // This lookup takes an extra leading "main" argument and returns file paths instead of
        // ids; here the path combines the account number and the receipt number.
        assertEquals("{91307:[\"receipt/6290001301/RS91304.ofd\"]}\n",
                Host.run("call", view, "findReceiptUrlByIds", "main", "cas_paybill", "[91307]"));
        assertEquals("{91305:[" + receiptId + "]}\n", Host.run("call", view, "findReceiptIdByids", "bei_transdetail", "[91305]"));
        // A detail with a receipt number succeeds, and the message carries the id of the receipt
        // found.
        assertTrue(Host.run("op", "bei_transdetail", "viewreceipt", "91305").contains("message: " + receiptId));
        // Detail 91306 has an empty receipt number, so the operation refuses it; the output is
        // passed as the assertion message so that a failure shows it.
        String refused = Host.run("op", "bei_transdetail", "viewreceipt", "91306");
        assertTrue(refused.contains("error 91306: 交易明细没有电子回单号。"), refused);
    }

    @Test
    void followsTheQuerySchemeOfABillTypeKeyedByItsNumber() throws Exception {
        // The scheme links fca_transupbill to bei_elecreceipt by the "relation" rule on billno
        // against billno. Receipt 91521 shares billno TU91520 with the bill, while 91522 has
        // TU91599, so only 91521 is expected.
        Host.load("{\"bos_entityobject\":[{\"id\":\"fca_transupbill\",\"number\":\"fca_transupbill\"},"
                + "{\"id\":\"bei_elecreceipt\",\"number\":\"bei_elecreceipt\"}],"
                + "\"fca_transupbill\":[{\"id\":91520,\"billno\":\"TU91520\"}],"
                + "\"bei_elecreceipt\":[{\"id\":91521,\"billno\":\"TU91520\"},{\"id\":91522,\"billno\":\"TU91599\"}],"
                + "\"bei_receiptqueryscheme\":[{\"id\":91523,\"sourcebill\":\"fca_transupbill\",\"linkentry\":[{\"sourcebillname\":\"fca_transupbill\","
                + "\"targetbillname\":\"bei_elecreceipt\",\"queryrule\":\"relation\",\"sourcequeryfield\":\"billno\",\"targetqueryfield\":\"billno\"}]}]}");

        // getReceiptIdByIds is a separate entry point from findReceiptIdByids, and it is the one
        // that follows the query scheme here.
        assertEquals("{91520:[91521]}\n", Host.run("call", "kd.tmc.bei.business.opservice.elec.ViewReceiptService",
                "getReceiptIdByIds", "fca_transupbill", "[91520]"));
    }

    @Test
    void findsTheReceiptTheInternalBankRecordedForAPayBillOnAnInternalAccount() throws Exception {
        // Account 91310 has finorgtype "1" and authquerpt set. The ifm_bankreceipt row ties
        // receipt number IR91311 to pay bill 91311, and receipt 91313 carries that number. Bill
        // 91312 uses the same account but has no such row.
        Host.load("{\"am_accountbank\":[{\"id\":91310,\"bankaccountnumber\":\"IN91310\",\"finorgtype\":\"1\",\"authquerpt\":true}],"
                + "\"cas_paybill\":[{\"id\":91311,\"payeracctbank\":91310},{\"id\":91312,\"payeracctbank\":91310}],"
                + "\"bei_elecreceipt\":[{\"id\":91313,\"accountbank\":91310,\"receiptno\":\"IR91311\"}],"
                + "\"ifm_bankreceipt\":[{\"id\":91314,\"receiptno\":\"IR91311\",\"sourcebilltype\":\"cas_paybill\",\"sourcebillid\":91311}]}");
        // Bill 91312 is still listed, with an empty list. The expected text fixes the order in
        // which the map prints, which is not the input order.
        assertEquals("{91312:[],91311:[91313]}\n", Host.run("call", "kd.tmc.bei.business.opservice.elec.ViewReceiptService",
                "findReceiptIdByids", "cas_paybill", "[91311,91312]"));
    }

    @Test
    void findsTheReceiptsOfAPayBillAfterABillWithoutABankCheckFlag() throws Exception {
        // Bill 24001201 has no bankcheckentity at all. Bill 24001202's flag 24F1202 appears in the
        // receipt's matchdetailentry, which is how that receipt is found.
        Host.load("{\"cas_paybill\":[{\"id\":24001201,\"billno\":\"24PB1201\"},"
                + "{\"id\":24001202,\"billno\":\"24PB1202\",\"bankcheckentity\":[{\"ebankcheckflag\":\"24F1202\"}]}],"
                + "\"bei_elecreceipt\":[{\"id\":24001203,\"receiptno\":\"24RN1203\",\"fileflag\":true,\"uploadfilename\":\"24/R1203.ofd\","
                + "\"matchdetailentry\":[{\"e_bankcheckflag\":\"24F1202\"}]}],"
                + "\"host_setting\":[{\"id\":24001204,\"name\":\"printtpl.bei_elecreceipt\",\"value\":\"bei_elecreceipt_print\"}]}");
        String view = "kd.tmc.bei.business.opservice.elec.ViewReceiptService";

        // The bill without a flag yields an empty list and does not stop the lookup for the next
        // bill.
        assertEquals("{24001202:[24001203],24001201:[]}\n", Host.run("call", view, "findReceiptIdByids", "cas_paybill",
                "[24001201,24001202]"));
        // Unlike the id lookup, the URL lookup leaves out a bill with no receipts. The path is the
        // receipt's uploadfilename, and this receipt has fileflag set.
        assertEquals("{24001202:[\"24/R1203.ofd\"]}\n", Host.run("call", view, "findReceiptUrlByIds", "main", "cas_paybill",
                "[24001201,24001202]"));
    }

    @Test
    void keepsTheBankReceiptsOfAPayBillBesideItsInternalBankReceipts() throws Exception {
        // Pay bill 24001212 reaches two receipts by different routes: 24001213 through the check
        // flag 24F1212, and 24001214 through the internal-bank receipt number 24IR1212.
        Host.load("{\"am_accountbank\":[{\"id\":24001211,\"bankaccountnumber\":\"8824001211\",\"finorgtype\":\"1\",\"authquerpt\":true}],"
                + "\"cas_paybill\":[{\"id\":24001212,\"payeracctbank\":24001211,\"bankcheckentity\":[{\"ebankcheckflag\":\"24F1212\"}]}],"
                + "\"bei_elecreceipt\":[{\"id\":24001213,\"receiptno\":\"24RN1213\",\"matchdetailentry\":[{\"e_bankcheckflag\":\"24F1212\"}]},"
                + "{\"id\":24001214,\"receiptno\":\"24IR1212\"}],"
                + "\"ifm_bankreceipt\":[{\"id\":24001215,\"receiptno\":\"24IR1212\",\"sourcebilltype\":\"cas_paybill\",\"sourcebillid\":24001212}]}");

        // Both receipts must be present, and the expected text lists the internal-bank one first.
        assertEquals("{24001212:[24001214,24001213]}\n", Host.run("call", "kd.tmc.bei.business.opservice.elec.ViewReceiptService",
                "findReceiptIdByids", "cas_paybill", "[24001212]"));
    }

    @Test
    void keepsTheReceiptsFoundDownstreamWhenALaterBillFollowsTheQueryScheme() throws Exception {
        // Bill 24001230 reaches receipt 24001232 through the bot link to pay bill 24001231 and
        // that bill's check flag. Bill 24001233 has no link and reaches 24001234 through the
        // scheme's billno rule. The bei_fundbilltype row registers cas_paybill by number.
        Host.load("{\"bos_entityobject\":[{\"id\":\"fca_transdownbill\",\"number\":\"fca_transdownbill\"},"
                + "{\"id\":\"bei_elecreceipt\",\"number\":\"bei_elecreceipt\"}],"
                + "\"bei_fundbilltype\":[{\"id\":24001237,\"number\":\"cas_paybill\"}],"
                + "\"fca_transdownbill\":[{\"id\":24001230,\"billno\":\"24TD1230\"},{\"id\":24001233,\"billno\":\"24TD1233\"}],"
                + "\"cas_paybill\":[{\"id\":24001231,\"bankcheckentity\":[{\"ebankcheckflag\":\"24F1231\"}]}],"
                + "\"host_botplink\":[{\"id\":24001235,\"sourceentity\":\"fca_transdownbill\",\"sourceid\":24001230,"
                + "\"targetentity\":\"cas_paybill\",\"targetid\":24001231}],"
                + "\"bei_elecreceipt\":[{\"id\":24001232,\"receiptno\":\"24RN1232\",\"matchdetailentry\":[{\"e_bankcheckflag\":\"24F1231\"}]},"
                + "{\"id\":24001234,\"billno\":\"24TD1233\"}],"
                + "\"bei_receiptqueryscheme\":[{\"id\":24001236,\"sourcebill\":\"fca_transdownbill\",\"linkentry\":[{\"sourcebillname\":\"fca_transdownbill\","
                + "\"targetbillname\":\"bei_elecreceipt\",\"queryrule\":\"relation\",\"sourcequeryfield\":\"billno\",\"targetqueryfield\":\"billno\"}]}]}");

        // Each bill keeps its own result: the scheme match for the second bill does not replace
        // the downstream receipt found for the first.
        assertEquals("{24001230:[24001232],24001233:[24001234]}\n", Host.run("call",
                "kd.tmc.bei.business.opservice.elec.ViewReceiptService", "getReceiptIdByIds", "fca_transdownbill", "[24001230,24001233]"));
    }

    /** The validator checks the first selected detail only, so the second reaches the service. */
    @Test
    void viewingAReceiptNotThereOrWithoutNumberSaysSo() throws Exception {
        // 26001311 has an empty receipt number; 26001312 has a number that no receipt carries.
        Host.load("{\"bei_transdetail\":[{\"id\":26001311,\"receiptno\":\"\"},{\"id\":26001312,\"receiptno\":\"26RS-NONE\"}]}");

        String out = Host.run("op", "bei_transdetail", "viewreceipt", "26001311", "26001312");
        // The message of the first selected id carries the "error <id>:" prefix, while the second
        // id's message is only checked as a substring.
        assertTrue(out.contains("error 26001311: 交易明细没有电子回单号。") && out.contains("未找到该回单号的电子回单。"), out);
        out = Host.run("op", "bei_transdetail", "viewreceipt", "26001312", "26001311");
        // Swapping the order swaps which detail gets the prefixed error, so the second detail's
        // message is matched only by its trailing ": " form.
        assertTrue(out.contains("error 26001312: 未找到该回单号的电子回单。") && out.contains(": 交易明细没有电子回单号。"), out);
    }
}
