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
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        String day = new SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime());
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
        Object receiptId = Query.find("bei_elecreceipt", new QFilter("receiptno", "=", "RS91304").toArray()).get(0).getPkValue();
        String view = "kd.tmc.bei.business.opservice.elec.ViewReceiptService";

        assertEquals("{91307:[" + receiptId + "]}\n", Host.run("call", view, "findReceiptIdByids", "cas_paybill", "[91307]"));
        assertEquals("{91307:[\"receipt/6290001301/RS91304.ofd\"]}\n",
                Host.run("call", view, "findReceiptUrlByIds", "main", "cas_paybill", "[91307]"));
        assertEquals("{91305:[" + receiptId + "]}\n", Host.run("call", view, "findReceiptIdByids", "bei_transdetail", "[91305]"));
        assertTrue(Host.run("op", "bei_transdetail", "viewreceipt", "91305").contains("message: " + receiptId));
        String refused = Host.run("op", "bei_transdetail", "viewreceipt", "91306");
        assertTrue(refused.contains("error 91306: 交易明细没有电子回单号。"), refused);
    }

    @Test
    void followsTheQuerySchemeOfABillTypeKeyedByItsNumber() throws Exception {
        Host.load("{\"bos_entityobject\":[{\"id\":\"fca_transupbill\",\"number\":\"fca_transupbill\"},"
                + "{\"id\":\"bei_elecreceipt\",\"number\":\"bei_elecreceipt\"}],"
                + "\"fca_transupbill\":[{\"id\":91520,\"billno\":\"TU91520\"}],"
                + "\"bei_elecreceipt\":[{\"id\":91521,\"billno\":\"TU91520\"},{\"id\":91522,\"billno\":\"TU91599\"}],"
                + "\"bei_receiptqueryscheme\":[{\"id\":91523,\"sourcebill\":\"fca_transupbill\",\"linkentry\":[{\"sourcebillname\":\"fca_transupbill\","
                + "\"targetbillname\":\"bei_elecreceipt\",\"queryrule\":\"relation\",\"sourcequeryfield\":\"billno\",\"targetqueryfield\":\"billno\"}]}]}");

        assertEquals("{91520:[91521]}\n", Host.run("call", "kd.tmc.bei.business.opservice.elec.ViewReceiptService",
                "getReceiptIdByIds", "fca_transupbill", "[91520]"));
    }

    @Test
    void findsTheReceiptTheInternalBankRecordedForAPayBillOnAnInternalAccount() throws Exception {
        Host.load("{\"am_accountbank\":[{\"id\":91310,\"bankaccountnumber\":\"IN91310\",\"finorgtype\":\"1\",\"authquerpt\":true}],"
                + "\"cas_paybill\":[{\"id\":91311,\"payeracctbank\":91310},{\"id\":91312,\"payeracctbank\":91310}],"
                + "\"bei_elecreceipt\":[{\"id\":91313,\"accountbank\":91310,\"receiptno\":\"IR91311\"}],"
                + "\"ifm_bankreceipt\":[{\"id\":91314,\"receiptno\":\"IR91311\",\"sourcebilltype\":\"cas_paybill\",\"sourcebillid\":91311}]}");
        assertEquals("{91312:[],91311:[91313]}\n", Host.run("call", "kd.tmc.bei.business.opservice.elec.ViewReceiptService",
                "findReceiptIdByids", "cas_paybill", "[91311,91312]"));
    }

    /** The validator checks the first selected detail only, so the second reaches the service. */
    @Test
    void viewingAReceiptNotThereOrWithoutNumberSaysSo() throws Exception {
        Host.load("{\"bei_transdetail\":[{\"id\":26001311,\"receiptno\":\"\"},{\"id\":26001312,\"receiptno\":\"26RS-NONE\"}]}");

        String out = Host.run("op", "bei_transdetail", "viewreceipt", "26001311", "26001312");
        assertTrue(out.contains("error 26001311: 交易明细没有电子回单号。") && out.contains("未找到该回单号的电子回单。"), out);
        out = Host.run("op", "bei_transdetail", "viewreceipt", "26001312", "26001311");
        assertTrue(out.contains("error 26001312: 未找到该回单号的电子回单。") && out.contains(": 交易明细没有电子回单号。"), out);
    }
}
