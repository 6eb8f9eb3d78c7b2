/*
 * Checks transfer bills between a mother account and its sub-accounts through Host: audit, commit
 * to the bank, then sync the outcome. An up bill whose source transfer bill is in the wrong state
 * is refused at commit and keeps pay state OP. Committed bills move to BP and the account balances
 * change. The up bill is synced by a syncstatus operation, and the down bill by a scheduled task
 * keyed by the mother account number. A down bill with one failing entry ends PS, with per-entry
 * states and the bank's message on the failed entry.
 */
package kd.tmc.bei.business.opservice.banktrans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** J2 commit and J4 sync of a transfer-up and a transfer-down bank bill, as bin/host runs them. */
class BankTransCommitTest {

    /**
     * Source up bill 42531 is in state P and 42532 in state C, and only the bill built on 42531
     * gets through commit. Down bill 42561 sends 300 to 624250002 and 100 to 624259999.
     */
    private static final String DATA = "{"
            + "\"bos_org\":[{\"id\":42501,\"number\":\"O42501\"}],"
            + "\"bd_currency\":[{\"id\":42502,\"number\":\"CNY\"}],"
            + "\"bd_finorginfo\":[{\"id\":42503,\"name\":\"B42503\"}],"
            + "\"bd_accountbanks\":[" + acct(42510, "624250001") + "," + acct(42511, "624250002") + ","
            + acct(42512, "624259999") + "],"
            + "\"bank_account\":[{\"accno\":\"624250001\",\"currency\":\"CNY\",\"balance\":1000},"
            + "{\"accno\":\"624250002\",\"currency\":\"CNY\",\"balance\":500}],"
            + "\"fca_transupbill\":[{\"id\":42531,\"billno\":\"FU42531\",\"billstatus\":\"P\"},"
            + "{\"id\":42532,\"billno\":\"FU42532\",\"billstatus\":\"C\"}],"
            + "\"fca_transdownbill\":[{\"id\":42541,\"billno\":\"FD42541\",\"billstatus\":\"P\"}],"
            + "\"bei_banktransupbill\":[" + bill(42551, "fca_transupbill", 42531, "{\"subacct\":42511,\"transamt\":200,\"status\":\"OP\"}")
            + "," + bill(42552, "fca_transupbill", 42532, "{\"subacct\":42511,\"transamt\":50,\"status\":\"OP\"}") + "],"
            + "\"bei_banktransdownbill\":[" + bill(42561, "fca_transdownbill", 42541,
            "{\"subacct\":42511,\"transamt\":300,\"status\":\"OP\"},{\"subacct\":42512,\"transamt\":100,\"status\":\"OP\"}") + "]}";

    /**
     * Every account here belongs to org 42501 and bank 42503 with currency 42502, so the three
     * differ only in id and number.
     */
    private static String acct(long id, String accNo) {
        return "{\"id\":" + id + ",\"bankaccountnumber\":\"" + accNo + "\",\"acctname\":\"A" + id + "\",\"bank\":42503,"
                + "\"currency\":[42502],\"company\":42501,\"acctstatus\":\"normal\"}";
    }

    /** A saved bill of mother account 624250001, in pay state OP; 624259999 is not held by the bank. */
    private static String bill(long id, String srcType, long srcId, String entries) {
        return "{\"id\":" + id + ",\"billno\":\"BT" + id + "\",\"billstatus\":\"A\",\"company\":42501,"
                + "\"accountbank\":42510,\"currency\":42502,\"paystate\":\"OP\",\"sourcetype\":\"" + srcType + "\","
                + "\"sourcebillid\":" + srcId + ",\"entrys\":[" + entries + "]}";
    }

    /**
     * Reads the bank-side balance by account number rather than through a bill.
     */
    private static BigDecimal balance(String accNo) {
        return BusinessDataServiceHelper.loadSingle("bank_account", "balance",
                new QFilter("accno", "=", accNo).toArray()).getBigDecimal("balance");
    }

    @Test
    void commitsUpAndDownBillsAndSyncsTheBankOutcome() throws Exception {
        Host.load(DATA);
        // Bills load in state A, and audit runs before commitbe.
        Host.run("op", "bei_banktransupbill", "audit", "42551", "42552");
        Host.run("op", "bei_banktransdownbill", "audit", "42561");

        String out = Host.run("op", "bei_banktransupbill", "commitbe", "42551", "42552");
        Host.run("op", "bei_banktransdownbill", "commitbe", "42561");

        // Bill 42552 is refused because its source bill 42532 is in C, not the state commit
        // requires, and its pay state stays OP.
        assertTrue(out.contains("error 42552: 上游付款单据不存在或状态不为银企处理中, 不能提交银企。"), out);
        assertEquals("OP", BusinessDataServiceHelper.loadSingle(42552L, "bei_banktransupbill").getString("paystate"));
        assertEquals("BP", BusinessDataServiceHelper.loadSingle(42551L, "bei_banktransupbill").getString("paystate"));
        assertEquals("BP", BusinessDataServiceHelper.loadSingle(42561L, "bei_banktransdownbill").getString("paystate"));
        // The figures match 1000 + 200 - 300 = 900 for the mother account and 500 - 200 + 300 =
        // 600 for 624250002. The up bill's 200 comes in, and the down bill's 100 to 624259999
        // moves no money.
        assertEquals(0, balance("624250001").compareTo(new BigDecimal("900")));
        assertEquals(0, balance("624250002").compareTo(new BigDecimal("600")));

        Host.run("op", "bei_banktransupbill", "syncstatus", "42551");
        // The task argument selects the mother account 624250001, which is the down bill's
        // accountbank 42510.
        Host.run("task", "kd.tmc.bei.business.task.BankTransDownBillSyncTask", "bankaccountnumber=624250001");

        assertEquals("TS", BusinessDataServiceHelper.loadSingle(42551L, "bei_banktransupbill").getString("paystate"));
        DynamicObject down = BusinessDataServiceHelper.loadSingle(42561L, "bei_banktransdownbill");
        // One entry in TS and one in TF leave the down bill as a whole in PS, not TF.
        assertEquals("PS", down.getString("paystate"));
        assertEquals("TS", down.getDynamicObjectCollection("entrys").get(0).getString("status"));
        assertEquals("TF", down.getDynamicObjectCollection("entrys").get(1).getString("status"));
        assertEquals("收款账号624259999不存在。", down.getDynamicObjectCollection("entrys").get(1).getString("bankreturnmsg"));
    }
}
