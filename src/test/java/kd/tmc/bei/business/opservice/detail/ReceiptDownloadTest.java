/*
 * Turns bank transactions into stored electronic receipts through the sync-receipt op and the
 * account schedule op. Each test loads accounts, bank-side accounts and transactions dated
 * relative to today, then counts and inspects the bei_elecreceipt rows that result, including the
 * file each row points to. Other tests cover the bei008 opening-date limit, the scanning system's
 * token check, and the receipt-import op's per-file checks. The scanning test also compares the
 * count of open sockets to the scanning port before and after its calls.
 */
package kd.tmc.bei.business.opservice.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Files;
import kd.bos.host.Host;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

/** J19: downloading an account's receipts of two days, and the scanning system's page, as bin/host runs them. */
class ReceiptDownloadTest {

    /**
     * Gives today's local date minus daysAgo as yyyy-MM-dd, so the transaction times and sync
     * ranges stay relative to the day the test runs.
     */
    private static String day(int daysAgo) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -daysAgo);
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
    }

    /**
     * Uses the account and currency of the first test.
     */
    private static String trans(long id, int daysAgo, String direction, int amount) {
        return trans(id, "6290001101", "C911", daysAgo, direction, amount);
    }

    /**
     * The receipt rows carry receiptno "RS" + id and validcode "VS" + id, so the assertions find a
     * receipt by its transaction id. All transactions share the same opposite account, name and
     * bank, and the time is fixed at 10:00 on the given day.
     */
    private static String trans(long id, String accNo, String currency, int daysAgo, String direction, int amount) {
        return "{\"id\":" + id + ",\"accno\":\"" + accNo + "\",\"currency\":\"" + currency + "\",\"transtime\":\"" + day(daysAgo)
                + " 10:00:00\",\"direction\":\"" + direction + "\",\"amount\":" + amount + ",\"balance\":0,\"oppaccno\":\"6290001199\","
                + "\"oppname\":\"Opp\",\"oppbankname\":\"Opp bank\",\"uniqueseq\":\"S" + id + "\",\"remark\":\"r" + id + "\"}";
    }

    @Test
    void storesOneReceiptWithItsFilePerTransactionOnce() throws Exception {
        // There are transactions from two, one and five days ago, and the sync range runs from two
        // days ago to one day ago, so only the first two fall inside it.
        Host.load("{\"bos_org\":[{\"id\":91100}],\"bd_currency\":[{\"id\":91101,\"number\":\"C911\"}],"
                + "\"bd_finorginfo\":[{\"id\":91102}],"
                + "\"bd_accountbanks\":[{\"id\":91103,\"bankaccountnumber\":\"6290001101\",\"bank\":91102,\"currency\":[91101],"
                + "\"company\":91100,\"createorg\":91100,\"acctstatus\":\"normal\",\"issetbankinterface\":true}],"
                + "\"bank_account\":[{\"accno\":\"6290001101\",\"name\":\"Own\",\"currency\":\"C911\",\"balance\":0}],"
                + "\"bank_transaction\":[" + trans(91104, 2, "D", 100) + "," + trans(91105, 1, "C", 250) + "," + trans(91106, 5, "C", 9) + "],"
                + "\"bei_syncreceipt\":[{\"id\":91107,\"accountbank\":[91103],\"startdate\":\"" + day(2) + "\",\"enddate\":\"" + day(1) + "\"}]}");

        // The op is run twice on purpose; the count below proves that the second run adds no
        // duplicate receipts.
        assertTrue(Host.run("op", "bei_syncreceipt", "syncreceipt", "91107").startsWith("success: true"));
        Host.run("op", "bei_syncreceipt", "syncreceipt", "91107");

        List<DynamicObject> receipts = Query.find("bei_elecreceipt", new QFilter("accountbank", "=", 91103L).toArray());
        // Two receipts: the five-day-old transaction lies outside the range.
        assertEquals(2, receipts.size());
        DynamicObject credit = receipts.stream().filter(r -> "RS91105".equals(r.getString("receiptno"))).findFirst().get();
        assertEquals(0, credit.getBigDecimal("creditamount").compareTo(new BigDecimal("250")));
        assertEquals("6290001199", credit.getString("oppbanknumber"));
        // The transaction's opposite account number and the "VS"-prefixed valid code are copied
        // onto the receipt.
        assertEquals("VS91105", credit.getString("validcode"));
        // uploadfilename must resolve through the host's file store to a file that really exists.
        assertTrue(java.nio.file.Files.isRegularFile(Files.path(credit.getString("uploadfilename"))));
    }

    @Test
    void aPaymentReceiptIsTheOwnAccountsAndAnAnswerWithoutReceiptsIsNoError() throws Exception {
        // Shared tail of both accounts' JSON, closing each object, so the two accounts differ only
        // in id and account number.
        String account = ",\"bank\":25000402,\"currency\":[25000401],\"company\":25000400,\"createorg\":25000400,"
                + "\"acctstatus\":\"normal\",\"issetbankinterface\":true}";
        // Only account 8825000401 has a transaction; 8825000402 has none.
        Host.load("{\"bos_org\":[{\"id\":25000400}],\"bd_currency\":[{\"id\":25000401,\"number\":\"C2504\"}],"
                + "\"bd_finorginfo\":[{\"id\":25000402}],\"bd_accountbanks\":[{\"id\":25000403,\"bankaccountnumber\":\"8825000401\""
                + account + ",{\"id\":25000404,\"bankaccountnumber\":\"8825000402\"" + account + "],"
                + "\"bank_account\":[{\"accno\":\"8825000401\",\"name\":\"Own\",\"currency\":\"C2504\",\"balance\":0},"
                + "{\"accno\":\"8825000402\",\"name\":\"Own\",\"currency\":\"C2504\",\"balance\":0}],"
                + "\"bank_transaction\":[" + trans(25000405, "8825000401", "C2504", 1, "D", 100) + "]}");

        // Account 25000404 gets an answer with no receipts; the op must still report success
        // rather than an error.
        String out = Host.run("op", "am_acctbank_schedule", "receiptdownschedule", "25000403", "25000404", "schedule_cycle=3");

        assertTrue(out.startsWith("success: true"), out);
        DynamicObject payment = Query.find("bei_elecreceipt", new QFilter("receiptno", "=", "RS25000405").toArray()).get(0);
        // The debit transaction's receipt is filed under the own account 25000403, while the
        // opposite account's number and name go into the opposite-party fields.
        assertEquals(25000403L, payment.getLong("accountbank"));
        assertEquals("6290001199", payment.getString("oppbanknumber"));
        assertEquals("Opp", payment.getString("oppunit"));
    }

    @Test
    void withBei008AnAccountsReceiptsComeFromItsPredictedOpeningDateOn() throws Exception {
        // The receipt function's predicted opening date is one day ago, and the transactions are
        // dated two days ago and one day ago.
        Host.load("{\"bos_org\":[{\"id\":91500}],\"bd_currency\":[{\"id\":91501,\"number\":\"C911\"}],\"bd_finorginfo\":[{\"id\":91502}],"
                + "\"bd_accountbanks\":[{\"id\":91503,\"bankaccountnumber\":\"6290001501\",\"bank\":91502,\"currency\":[91501],"
                + "\"company\":91500,\"createorg\":91500,\"acctstatus\":\"normal\",\"issetbankinterface\":true}],"
                + "\"am_accountbank\":[{\"id\":91503,\"bankaccountnumber\":\"6290001501\",\"bank\":91502,\"currency\":[91501],\"company\":91500,"
                + "\"issetbankinterface\":true,\"entry\":[{\"e_bankfunction\":\"receipt\",\"e_enable\":true,\"e_predictopendate\":\"" + day(1) + "\"}]}],"
                + "\"bank_account\":[{\"accno\":\"6290001501\",\"name\":\"Own\",\"currency\":\"C911\",\"balance\":0}],"
                + "\"bank_transaction\":[" + trans(91504, "6290001501", "C911", 2, "D", 100) + ","
                + trans(91505, "6290001501", "C911", 1, "C", 250) + "],"
                + "\"bei_syncreceipt\":[{\"id\":91507,\"accountbank\":[91503],\"startdate\":\"" + day(2) + "\",\"enddate\":\"" + day(1) + "\"}],"
                + "\"host_setting\":[{\"id\":91508,\"name\":\"bei008\",\"value\":\"true\"}]}");
        try {
            Host.run("op", "bei_syncreceipt", "syncreceipt", "91507");
            List<DynamicObject> receipts = Query.find("bei_elecreceipt", new QFilter("accountbank", "=", 91503L).toArray());
            // With bei008 on, the two-day-old transaction, which falls before the opening date,
            // yields no receipt, although it lies inside the sync range.
            assertEquals(1, receipts.size());
            assertEquals("RS91505", receipts.get(0).getString("receiptno"));
        } finally {
            // Switches bei008 off again by reloading the same settings row with the value false.
            Host.load("{\"host_setting\":[{\"id\":91508,\"name\":\"bei008\",\"value\":\"false\"}]}");
        }
    }

    @Test
    void scanSystemAnswersThePageOnlyForTheRightSecret() throws Exception {
        // Sets the port, client id and client secret that the scanning calls below are checked
        // against.
        Host.load("{\"host_setting\":[{\"id\":91110,\"name\":\"imgsys.port\",\"value\":\"29311\"},"
                + "{\"id\":91111,\"name\":\"imgsys.clientid\",\"value\":\"erp-911\"},"
                + "{\"id\":91112,\"name\":\"imgsys.clientsecret\",\"value\":\"secret-911\"}]}");
        String scan = "kd.tmc.bei.business.ocr.impl.ScanServiceImpl";

        // The host rethrows the service's failure wrapped in InvocationTargetException, so the
        // message is read from its cause.
        InvocationTargetException refused = assertThrows(InvocationTargetException.class, () -> Host.run("call", scan,
                "getScanSystem", "erp-911", "wrong", "http://127.0.0.1:29311/", "139"));
        assertTrue(refused.getCause().getMessage().contains("获取TOKEN失败"), refused.getCause().getMessage());
        // With the matching id and secret, the result is the bank-receipt page URL with an access
        // token appended.
        String page = Host.run("call", scan, "getScanSystem", "erp-911", "secret-911", "http://127.0.0.1:29311/", "139");
        assertTrue(page.startsWith("http://127.0.0.1:29311/imgsys/bill/erp/bankReceipt/page?access_token="), page);

        // another client gets no token of erp-911's; the page and the image leave no connection open
        refused = assertThrows(InvocationTargetException.class, () -> Host.run("call", scan,
                "getScanSystem", "erp-2506", "secret-2506", "http://127.0.0.1:29311/", "2506"));
        assertTrue(refused.getCause().getMessage().contains("获取TOKEN失败"), refused.getCause().getMessage());
        // Counts sockets before the calls, so that sockets the process held already do not affect
        // the comparison.
        long open = connections(29311);
        Host.run("call", scan, "getScanSystem", "erp-911", "secret-911", "http://127.0.0.1:29311/", "2506");
        Host.run("call", scan, "getImage", "erp-911", "secret-911", "http://127.0.0.1:29311/", "2506", "F2506");
        // An equal count after fetching the page and the image means neither call left a
        // connection to the port open.
        assertEquals(open, connections(29311));
    }

    /** The sockets this process holds open to 127.0.0.1 on that port (Linux /proc). */
    private static long connections(int port) throws Exception {
        // Collects the socket inodes found among this process's file descriptors.
        Set<String> sockets = new HashSet<>();
        // The directory stream also lists its own descriptor, which is not a socket link and is
        // skipped.
        try (DirectoryStream<Path> fds = java.nio.file.Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    String link = java.nio.file.Files.readSymbolicLink(fd).toString();
                    if (link.startsWith("socket:[")) {
                        // Drops the 8-character prefix "socket:[" and the closing bracket, keeping
                        // only the inode number.
                        sockets.add(link.substring(8, link.length() - 1));
                    }
                } catch (IOException closed) {
                    // closed while listed
                }
            }
        }
        // /proc shows the remote address as hex with the IPv4 loopback bytes reversed, followed by
        // the port in 4 hex digits; 29311 becomes "0100007F:727F".
        String remote = String.format("0100007F:%04X", port);
        List<String> lines = new ArrayList<>(java.nio.file.Files.readAllLines(Paths.get("/proc/self/net/tcp")));
        // Reading tcp6 as well catches IPv4-mapped connections, whose 32-digit address still ends
        // in the same 8 hex digits plus the port.
        lines.addAll(java.nio.file.Files.readAllLines(Paths.get("/proc/self/net/tcp6")));
        // Column 2 is the remote address and column 9 the inode. The header lines never match, and
        // only sockets owned by this process are counted.
        return lines.stream().map(line -> line.trim().split("\\s+"))
                .filter(f -> f[2].endsWith(remote) && sockets.contains(f[9])).count();
    }

    @Test
    void scheduleDownloadsTheReceiptsOfTheCycleAndRefusesAnAccountWithoutTheInterface() throws Exception {
        // The account tail is left open, so that each account appends its own interface flag, true
        // or false.
        String account = ",\"bank\":91402,\"currency\":[91401],\"company\":91400,\"createorg\":91400,\"acctstatus\":\"normal\",\"issetbankinterface\":";
        Host.load("{\"bos_org\":[{\"id\":91400}],\"bd_currency\":[{\"id\":91401,\"number\":\"C914\"}],\"bd_finorginfo\":[{\"id\":91402}],"
                + "\"bd_accountbanks\":[{\"id\":91403,\"bankaccountnumber\":\"6290001401\"" + account + "true},"
                + "{\"id\":91404,\"bankaccountnumber\":\"6290001402\"" + account + "false}],"
                + "\"bank_account\":[{\"accno\":\"6290001401\",\"name\":\"Own\",\"currency\":\"C914\",\"balance\":0}],"
                + "\"bank_transaction\":[" + trans(91405, "6290001401", "C914", 2, "D", 100) + "," + trans(91406, "6290001401", "C914", 1, "C", 250)
                + "," + trans(91407, "6290001401", "C914", 5, "C", 9) + "," + trans(91408, "6290001401", "C914", 0, "C", 7) + "]}");

        // Both accounts go through one schedule call with a three-day cycle.
        String out = Host.run("op", "am_acctbank_schedule", "receiptdownschedule", "91403", "91404", "schedule_cycle=3");

        // The account without the interface gets its own error, while the other account is still
        // processed.
        assertTrue(out.contains("error 91404: 银行账号：6290001402未开通银企接口，不能下载电子回单。"), out);
        List<DynamicObject> receipts = Query.find("bei_elecreceipt", new QFilter("accountbank", "=", 91403L).toArray());
        // Two receipts, for the transactions two days and one day back. The transactions from five
        // days ago and from today fall outside what the cycle downloads.
        assertEquals(2, receipts.size());
        DynamicObject credit = receipts.stream().filter(r -> "RS91406".equals(r.getString("receiptno"))).findFirst().get();
        assertEquals(0, credit.getBigDecimal("creditamount").compareTo(new BigDecimal("250")));
        assertTrue(java.nio.file.Files.isRegularFile(Files.path(credit.getString("uploadfilename"))));
    }

    @Test
    void importChecksEveryReceiptFileAfterOneWithoutReceipts() throws Exception {
        // The row fields common to every import entry; the currency and amount are added per file
        // where a test needs them.
        String row = "\"accountbank\":\"88270001\",\"bizdate\":\"2026-03-01\",\"creditdebitflag\":\"1\"";
        // 27000041 has no entries, 27000042 lacks a currency, 27000043's only entry has status F,
        // and 27000044 lacks an amount.
        Host.load("{\"bei_receiptimport\":[{\"id\":27000041},{\"id\":27000042,\"entryentity\":[{" + row + ",\"amount\":5}]},"
                + "{\"id\":27000043,\"entryentity\":[{" + row + ",\"status\":\"F\",\"currency\":\"C27\",\"amount\":5}]},"
                + "{\"id\":27000044,\"entryentity\":[{" + row + ",\"currency\":\"C27\"}]}]}");
        // One call checks two files, and each file gets its own error.
        String out = Host.run("op", "bei_receiptimport", "next", "27000041", "27000042");
        assertTrue(out.contains("error 27000041: 未成功解析：无电子回单记录，请重新引入。") && out.contains("error 27000042: 第1行 币别为空。"), out);
        // A file whose only entry has status F is reported as having no receipts, and this does
        // not stop the amount check of the file that follows it.
        out = Host.run("op", "bei_receiptimport", "next", "27000043", "27000044");
        assertTrue(out.contains("error 27000043: 未成功解析：无电子回单记录，请重新引入。") && out.contains("error 27000044: 第1行 金额为空。"), out);
    }
}
