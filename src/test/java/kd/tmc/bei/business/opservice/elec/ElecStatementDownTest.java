/*
 * Covers electronic statements: the scheduled BankStatementDownTask builds a statement for last
 * month from seeded bank transactions, the fileimport operation then imports a second statement
 * given as JSON, and ViewStatementService opens the first one as a temporary file. Transaction
 * dates are computed from today, so the month boundaries hold whenever the test runs.
 */
package kd.tmc.bei.business.opservice.elec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

/** J22: downloading last month's statement by the scheduled task, importing one given as JSON and viewing it, as bin/host runs them. */
class ElecStatementDownTest {

    /** A transaction on the given day of the month monthsAgo months back. */
    private static String trans(long id, int monthsAgo, int day, String direction, int amount, int balance) {
        // Dates are taken back from the current date so the rows land in last month and this month
        // on any run date; days 1, 3 and 20 exist in every month.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MONTH, -monthsAgo);
        time.set(Calendar.DAY_OF_MONTH, day);
        // uniqueseq "S" plus the id is what the statement row shows as its business serial number.
        return "{\"id\":" + id + ",\"accno\":\"6210200001\",\"currency\":\"C102\",\"transtime\":\""
                + new SimpleDateFormat("yyyy-MM-dd").format(time.getTime()) + " 10:00:00\",\"direction\":\"" + direction
                + "\",\"amount\":" + amount + ",\"balance\":" + balance + ",\"oppname\":\"Opp\",\"uniqueseq\":\"S" + id + "\"}";
    }

    /**
     * Returns the statements of account 102004, which include the downloaded one and, after the
     * import, the imported one.
     */
    private static List<DynamicObject> statements() {
        return Query.find("bei_elecstatement", new QFilter("accountbank", "=", 102004L).toArray());
    }

    @Test
    void downloadsLastMonthImportsJsonAndOpensTheFile() throws Exception {
        // Last month holds a 3000 credit ending at balance 4500 and a 500 debit ending at 4000;
        // the 1000 credit on day 1 of this month falls outside.
        Host.load("{\"bos_org\":[{\"id\":102001}],\"bd_currency\":[{\"id\":102002,\"number\":\"C102\"}],"
                + "\"bd_finorginfo\":[{\"id\":102003}],"
                + "\"bd_accountbanks\":[{\"id\":102004,\"bankaccountnumber\":\"6210200001\",\"bank\":102003,\"currency\":[102002],"
                + "\"company\":102001,\"createorg\":102001,\"openorg\":102001,\"acctstatus\":\"normal\",\"issetbankinterface\":true}],"
                + "\"bank_account\":[{\"accno\":\"6210200001\",\"currency\":\"C102\",\"balance\":5000,\"frozen\":0}],"
                + "\"bank_transaction\":[" + trans(102005, 1, 3, "C", 3000, 4500) + "," + trans(102006, 1, 20, "D", 500, 4000)
                + "," + trans(102007, 0, 1, "C", 1000, 5000) + "]}");

        // Runs the download task for this one account only.
        Host.run("task", "kd.tmc.bei.business.task.BankStatementDownTask", "bankaccountnumber=6210200001");

        List<DynamicObject> statements = statements();
        // One statement with two rows: the current month's transaction is left out, and the
        // closing balance 4000 is the last balance of last month.
        assertEquals(1, statements.size());
        DynamicObject statement = statements.get(0);
        assertEquals(0, statement.getBigDecimal("endacctamount").compareTo(new BigDecimal("4000")));
        List<DynamicObject> rows = statement.getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        DynamicObject debit = rows.stream().filter(r -> "S102006".equals(r.getString("e_businessserialnumber"))).findFirst().get();
        assertEquals("D", debit.getString("e_creditmark"));
        assertEquals(0, debit.getBigDecimal("e_debitamount").compareTo(new BigDecimal("500")));
        assertEquals(0, debit.getBigDecimal("e_acctamount").compareTo(new BigDecimal("4000")));

        // JSON for January 2025 with a balance of 700 and one 700 credit.
        String json = "{\"accNo\":\"6210200001\",\"currency\":\"C102\",\"year\":\"2025\",\"month\":\"01\",\"accountBalance\":\"700\","
                + "\"details\":[{\"transDate\":\"2025-01-10\",\"identificationOfCreditOrDebit\":\"C\",\"transactionAmount\":700}]}";
        // iscover=true and datasource=import are passed with the file url; the imported statement
        // is later found by that datasource.
        String out = Host.run("op", "bei_elecstatement", "fileimport", String.valueOf(statement.getPkValue()), "json=" + json,
                "fileurl=import/6210200001.json", "iscover=true", "datasource=import");
        assertTrue(out.startsWith("success: true"), out);
        DynamicObject imported = statements().stream().filter(s -> "import".equals(s.getString("datasource"))).findFirst().get();
        assertEquals(0, imported.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("e_creditamount")
                .compareTo(new BigDecimal("700")));

        // Opens the downloaded statement by id with the view key; the output should open a URL
        // under tempfile/elecstatement-.
        out = Host.run("call", "kd.tmc.bei.business.opservice.elec.ViewStatementService", "openStatementById", "view",
                "[" + statement.getPkValue() + "]", "viewstatement");
        assertTrue(out.contains("main openUrl tempfile/elecstatement-"), out);
    }
}
