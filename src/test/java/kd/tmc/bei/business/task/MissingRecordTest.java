/*
 * Runs the balance check and receipt check tasks, the missing-record repair task and the balance
 * repair operation, and checks the missing-record rows they leave. A check task throws
 * KDBizException naming the accounts in disagreement and records a row per account, with checktype
 * and correcttype. The repair task then fetches what is missing and deletes the rows it fixed. A
 * row it cannot fix gets its trynum raised, up to the try_num argument. All dates are relative to
 * the run day through day(), so the data means the same on any day.
 */
package kd.tmc.bei.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

/** J18: checking yesterday's balances against the details, recording what is missing and repairing it, as bin/host runs it. */
class MissingRecordTest {

    private static final String ACCOUNTS = "bankaccountnumber=6270002001,6270002002,6270002003,6270002004";

    /**
     * 71203: balances 1200 then 1000 but its 200 debit not downloaded; 71204: balances agree; 71205: yesterday's
     * balance missing; 71206: yesterday's balance missing and the bank does not hold the account.
     */
    private static final String DATA = "{\"bos_org\":[{\"id\":71200}],"
            + "\"bd_currency\":[{\"id\":71201,\"number\":\"C712\"}],"
            + "\"bd_finorginfo\":[{\"id\":71202}],"
            + "\"bd_accountbanks\":[" + account(71203, "6270002001") + "," + account(71204, "6270002002") + ","
            + account(71205, "6270002003") + "," + account(71206, "6270002004") + "],"
            + "\"bank_account\":[{\"id\":71207,\"accno\":\"6270002001\",\"currency\":\"C712\",\"balance\":1000,\"frozen\":0},"
            + "{\"id\":71208,\"accno\":\"6270002003\",\"currency\":\"C712\",\"balance\":700,\"frozen\":0}],"
            + "\"bank_transaction\":[{\"id\":71209,\"accno\":\"6270002001\",\"currency\":\"C712\",\"transtime\":\"" + day(1)
            + " 10:00:00\",\"direction\":\"D\",\"amount\":200,\"balance\":1000,\"uniqueseq\":\"S71209\",\"withdrawn\":false}],"
            + "\"bei_bankbalance\":[" + balance(71210, 71203, 2, 1200) + "," + balance(71211, 71203, 1, 1000) + ","
            + balance(71212, 71204, 2, 500) + "," + balance(71213, 71204, 1, 500) + "," + balance(71214, 71205, 2, 700) + ","
            + balance(71215, 71206, 2, 100) + "]}";

    /**
     * Every account is enabled with bank interface v1; only the id and the account number vary.
     */
    private static String account(long id, String accNo) {
        return "{\"id\":" + id + ",\"bankaccountnumber\":\"" + accNo + "\",\"bank\":71202,\"currency\":[71201],\"company\":71200,"
                + "\"createorg\":71200,\"openorg\":71200,\"acctstatus\":\"normal\",\"issetbankinterface\":true,\"bankinterface\":\"v1\"}";
    }

    /**
     * amount and valibalance are set equal, so the available balance never differs from the
     * balance.
     */
    private static String balance(long id, long accountId, int daysAgo, int amount) {
        return "{\"id\":" + id + ",\"company\":71200,\"accountbank\":" + accountId + ",\"currency\":71201,\"bizdate\":\"" + day(daysAgo)
                + "\",\"amount\":" + amount + ",\"valibalance\":" + amount + "}";
    }

    /**
     * day(0) is today and day(1) is yesterday, formatted yyyy-MM-dd as the data expects.
     */
    private static String day(int daysAgo) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -daysAgo);
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
    }

    /**
     * Returns null instead of throwing, so the absence of a record can be asserted directly.
     */
    private static DynamicObject record(long accountId) {
        List<DynamicObject> found = Query.find("bei_missingreord", new QFilter("accountbank", "=", accountId).toArray());
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    void recordsWhatDisagreesAndRepairsItUntilTheTriesRunOut() throws Exception {
        Host.load(DATA);
        // The task reports its findings by throwing, so the assertion has to catch the exception
        // before the records can be read.
        KDBizException error = assertThrows(KDBizException.class, () -> Host.run("task",
                "kd.tmc.bei.business.task.BalanceCheckErrorTask", "schedule_cycle=1", ACCOUNTS));
        assertTrue(error.getMessage().contains("6270002001") && error.getMessage().contains("6270002003"), error.getMessage());
        // The balance drop from 1200 to 1000 matches the undownloaded 200 debit, so 71203 is
        // repaired through its details. 71205, whose balance is missing, is repaired through its
        // balance.
        assertEquals("detail", record(71203).getString("correcttype"));
        assertEquals("balance", record(71203).getString("checktype"));
        assertEquals(day(1), new SimpleDateFormat("yyyy-MM-dd").format(record(71203).getDate("bizdate")));
        assertEquals("balance", record(71205).getString("correcttype"));
        assertEquals(null, record(71204));

        // With try_num=1, the first run downloads the debit and yesterday's balance for 6270002003
        // and deletes both records. The bank has no record of 6270002004, so 71206's trynum rises
        // to 1.
        Host.run("task", "kd.tmc.bei.business.task.MissingRecordRepairTask", "try_num=1", ACCOUNTS);
        assertEquals(null, record(71203));
        assertEquals(null, record(71205));
        assertEquals(1, Query.find("bei_transdetail", new QFilter("uniqueseq", "=", "S71209").toArray()).size());
        assertEquals(1, record(71206).getInt("trynum"));

        // trynum already equals try_num, so the second run does not retry 71206 and its count
        // stays at 1.
        Host.run("task", "kd.tmc.bei.business.task.MissingRecordRepairTask", "try_num=1", ACCOUNTS);
        assertEquals(1, record(71206).getInt("trynum"));
    }

    /** 71303: yesterday's detail has no receipt yet, the bank holds it; 71304: no bank interface, yesterday's balance missing. */
    @Test
    void repairsAMissingReceiptByDownloadAndMatchAndChecksTheAccountsTheTaskNames() throws Exception {
        // Detail 71307 has receipt number RS71306 and is not yet matched; the bank holds
        // transaction S71306. Account 71304 has no bank interface and no balance rows at all.
        Host.load("{\"bos_org\":[{\"id\":71300}],\"bd_currency\":[{\"id\":71301,\"number\":\"C713\"}],\"bd_finorginfo\":[{\"id\":71302}],"
                + "\"bd_accountbanks\":[{\"id\":71303,\"bankaccountnumber\":\"6270002101\",\"bank\":71302,\"currency\":[71301],\"company\":71300,"
                + "\"createorg\":71300,\"acctstatus\":\"normal\",\"issetbankinterface\":true,\"bankinterface\":\"v1\"},"
                + "{\"id\":71304,\"bankaccountnumber\":\"6270002102\",\"bank\":71302,\"currency\":[71301],\"company\":71300,"
                + "\"createorg\":71300,\"acctstatus\":\"normal\",\"issetbankinterface\":false}],"
                + "\"bank_account\":[{\"id\":71305,\"accno\":\"6270002101\",\"currency\":\"C713\",\"balance\":0,\"frozen\":0}],"
                + "\"bank_transaction\":[{\"id\":71306,\"accno\":\"6270002101\",\"currency\":\"C713\",\"transtime\":\"" + day(1)
                + " 10:00:00\",\"direction\":\"D\",\"amount\":100,\"balance\":0,\"uniqueseq\":\"S71306\",\"withdrawn\":false}],"
                + "\"bei_transdetail\":[{\"id\":71307,\"company\":71300,\"accountbank\":71303,\"currency\":71301,\"bizdate\":\"" + day(1)
                + "\",\"debitamount\":100,\"receiptno\":\"RS71306\",\"ismatchereceipt\":false,\"isnoreceipt\":false}]}");
        // The receipt check throws for the unmatched detail and leaves a record with correcttype
        // "receipt".
        assertThrows(KDBizException.class, () -> Host.run("task", "kd.tmc.bei.business.task.ElecReceiptCheckTask", "schedule_cycle=1",
                "bankaccountnumber=6270002101"));
        assertEquals("receipt", record(71303).getString("correcttype"));
        // try_num=3 leaves room for retries; this run downloads the receipt, matches it and
        // deletes the record.
        Host.run("task", "kd.tmc.bei.business.task.MissingRecordRepairTask", "try_num=3", "bankaccountnumber=6270002101");
        assertEquals(null, record(71303));
        assertTrue(Query.find("bei_transdetail", new QFilter("id", "=", 71307L).toArray()).get(0).getBoolean("ismatchereceipt"));

        // Passing issetbankinterface=false brings account 71304 into the balance check; 71303 must
        // still have no record afterwards.
        assertThrows(KDBizException.class, () -> Host.run("task", "kd.tmc.bei.business.task.BalanceCheckErrorTask", "schedule_cycle=1",
                "bankaccountnumber=6270002101,6270002102", "issetbankinterface=false"));
        assertEquals("balance", record(71304).getString("checktype"));
        assertEquals(null, record(71303));
    }

    /** 201 accounts make two batches of the repair; the bank holds neither the first account nor the last. */
    @Test
    void balanceRepairReportsTheErrorsOfEveryBatch() throws Exception {
        // Missing-record rows are added only for the first and the last account: ids 26001300 and
        // 26001500, for accounts 26001000 and 26001200.
        StringBuilder data = new StringBuilder("{\"bos_org\":[{\"id\":26001700}],\"bd_currency\":[{\"id\":26001701,\"number\":\"C2617\"}],"
                + "\"bd_finorginfo\":[{\"id\":26001702}],\"bei_missingreord\":[");
        for (int i : new int[]{0, 200}) {
            data.append(i == 0 ? "" : ",").append("{\"id\":").append(26001300 + i).append(",\"accountbank\":").append(26001000 + i)
                    .append(",\"currency\":26001701,\"bizdate\":\"").append(day(1)).append("\",\"checktype\":\"balance\",\"correcttype\":\"balance\"}");
        }
        data.append("],\"bd_accountbanks\":[");
        // 3 fixed arguments plus 201 account ids make 204.
        String[] args = new String[204];
        args[0] = "op";
        args[1] = "am_acctbank_schedule";
        args[2] = "balancemissingrepair";
        for (int i = 0; i < 201; i++) {
            args[3 + i] = String.valueOf(26001000 + i);
            // The account number is "8826001" followed by 1000+i, e.g. 88260011000 for i=0. No
            // bank_account rows are loaded.
            data.append(i == 0 ? "" : ",").append("{\"id\":").append(26001000 + i).append(",\"bankaccountnumber\":\"8826001").append(1000 + i)
                    .append("\",\"bank\":26001702,\"currency\":[26001701],\"company\":26001700,\"openorg\":26001700,\"acctstatus\":\"normal\",\"issetbankinterface\":true}");
        }
        Host.load(data.append("]}").toString());

        String out = Host.run(args);

        // The errors are keyed by missing-record id, so 26001300 comes from the first batch and
        // 26001500 from the second.
        assertTrue(out.startsWith("success: false") && out.contains("error 26001300: ") && out.contains("error 26001500: "), out);
    }
}
