/*
 * Covers statement confirmation grouped by bank category: seeded org protocols and bank
 * reconciliations are queried through bei_queryelecbalance, which creates bei_elecbalancestate
 * rows, and the match operation or the facade call matchElecBalance then writes the bank's answer
 * to both the state row and its reconciliation. Fixtures are loaded per test with Host.load and
 * read back with Query.find. Further tests check the match operation's refusal messages and that
 * periods already matched are not fetched again.
 */
package kd.tmc.bei.business.opservice.elec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

/** J23: querying the bank's balance confirmation statements by bank category and confirming one, as bin/host runs them. */
class ElecBalanceStateTest {

    /**
     * Builds a bank_reconciliation record in currency C103 and bank code BC103, tied to an org
     * protocol by its number and carrying its own statement number.
     */
    private static String reconciliation(long id, String accNo, String month, String protocol, String stateNo) {
        return "{\"id\":" + id + ",\"accno\":\"" + accNo + "\",\"currency\":\"C103\",\"month\":\"" + month
                + "\",\"bankcode\":\"BC103\",\"protocolno\":\"" + protocol + "\",\"stateno\":\"" + stateNo + "\"}";
    }

    /**
     * Returns every state row of bank category 103002, in whatever order Query.find yields.
     */
    private static List<DynamicObject> states() {
        return Query.find("bei_elecbalancestate", new QFilter("banktype", "=", 103002L).toArray());
    }

    @Test
    void queriesTwoAccountsStatementsAndConfirmsOne() throws Exception {
        // Three reconciliations are seeded, but 103007 is for March 2025, outside the January to
        // February query, so only two state rows are expected.
        Host.load("{\"bos_org\":[{\"id\":103001,\"name\":\"Org 103\"}],\"bd_bankcgsetting\":[{\"id\":103002,\"number\":\"BC103\"}],"
                + "\"bank_account\":[{\"accno\":\"6210300001\",\"currency\":\"C103\",\"balance\":100,\"frozen\":0},"
                + "{\"accno\":\"6210300002\",\"currency\":\"C103\",\"balance\":200,\"frozen\":0}],"
                + "\"bei_orgprotocol\":[{\"id\":103003,\"number\":\"P103A\",\"banktype\":103002,\"org\":103001,\"accountorg\":103001,\"enable\":true},"
                + "{\"id\":103004,\"number\":\"P103B\",\"banktype\":103002,\"org\":103001,\"accountorg\":103001,\"enable\":true}],"
                + "\"bank_reconciliation\":[" + reconciliation(103005, "6210300001", "202501", "P103A", "ST103A") + ","
                + reconciliation(103006, "6210300002", "202501", "P103B", "ST103B") + ","
                + reconciliation(103007, "6210300001", "202503", "P103A", "ST103C") + "],"
                + "\"bei_queryelecbalance\":[{\"id\":103008,\"banktype\":103002,\"org\":103001,\"begindate\":\"2025-01-01\",\"enddate\":\"2025-02-28\"}]}");

        String out = Host.run("op", "bei_queryelecbalance", "queryelecbalance", "103008");

        assertTrue(out.startsWith("success: true"), out);
        List<DynamicObject> states = states();
        assertEquals(2, states.size());
        // Picks the row by statement number rather than list position, since the order of states()
        // is not fixed.
        DynamicObject state = states.stream().filter(s -> "ST103A".equals(s.getString("stateno"))).findFirst().get();
        assertEquals("P103A", state.getString("protocol"));
        assertEquals(103001L, state.getLong("company"));
        // The statement file saved in urlentry should have an .ofd path.
        assertTrue(state.getDynamicObjectCollection("urlentry").get(0).getString("e_fileservicepath").endsWith(".ofd"));

        // match confirms the statement with the bank. The checks then expect matchresult Y,
        // feedbackstate BANK_SUCCESS and checkstatus Y on reconciliation 103005.
        out = Host.run("op", "bei_elecbalancestate", "match", String.valueOf(state.getPkValue()));

        assertTrue(out.startsWith("success: true"), out);
        // Re-read because the row held in memory predates the match.
        state = Query.find("bei_elecbalancestate", new QFilter("stateno", "=", "ST103A").toArray()).get(0);
        assertEquals("Y", state.getString("matchresult"));
        assertEquals("BANK_SUCCESS", state.getString("feedbackstate"));
        assertEquals("Y", Query.find("bank_reconciliation", new QFilter("id", "=", 103005L).toArray()).get(0).getString("checkstatus"));
    }

    @Test
    void matchRefusesAStatementWithoutKeyFieldsOrAlreadyMatched() throws Exception {
        // 103101 lacks a bank category and a statement number; 103102 is already matched with
        // result Y.
        Host.load("{\"bei_elecbalancestate\":[{\"id\":103101,\"period\":\"2025-01-01\"},"
                + "{\"id\":103102,\"banktype\":103002,\"period\":\"2025-01-01\",\"stateno\":\"ST103X\",\"matchresult\":\"Y\"}]}");

        // Both ids go through one run, and each refusal is reported with its own id.
        String out = Host.run("op", "bei_elecbalancestate", "match", "103101", "103102");

        // Expects one refusal for the empty bank category and one for the empty statement number,
        // both for 103101.
        assertTrue(out.contains("error 103101: 银行类别为空。"), out);
        assertTrue(out.contains("error 103101: 对账单号为空。"), out);
        // Expects 103102 to be refused because a balance-agrees answer was already returned.
        assertTrue(out.contains("error 103102: 已返回余额相符，不能重复提交。"), out);
    }

    @Test
    void skipsTheFinishedPeriodsOfEveryBatchOfProtocols() throws Exception {
        // Seven enabled protocols, P240 to P246, with ids from 24001411 up.
        StringBuilder protocols = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            protocols.append(i == 0 ? "" : ",").append("{\"id\":" + (24001411 + i) + ",\"number\":\"P24" + i
                    + "\",\"banktype\":24001402,\"org\":24001401,\"accountorg\":24001401,\"enable\":true}");
        }
        // Only the first and last protocols, P240 and P246, have January 2025 reconciliations, and
        // both already have state rows with matchresult Y.
        Host.load("{\"bos_org\":[{\"id\":24001401,\"name\":\"Org 24\"}],\"bd_bankcgsetting\":[{\"id\":24001402,\"number\":\"BC24Q\"}],"
                + "\"bank_account\":[{\"accno\":\"8824001401\",\"currency\":\"C24Q\",\"balance\":100,\"frozen\":0}],"
                + "\"bei_orgprotocol\":[" + protocols + "],"
                + "\"bank_reconciliation\":[{\"id\":24001403,\"accno\":\"8824001401\",\"currency\":\"C24Q\",\"month\":\"202501\","
                + "\"bankcode\":\"BC24Q\",\"protocolno\":\"P240\",\"stateno\":\"24ST0\"},"
                + "{\"id\":24001404,\"accno\":\"8824001401\",\"currency\":\"C24Q\",\"month\":\"202501\","
                + "\"bankcode\":\"BC24Q\",\"protocolno\":\"P246\",\"stateno\":\"24ST6\"}],"
                + "\"bei_elecbalancestate\":[{\"id\":24001405,\"billtype\":\"bei_elecbalancestate\",\"banktype\":24001402,"
                + "\"company\":24001401,\"protocol\":\"P240\",\"stateno\":\"24ST0\",\"period\":\"2025-01-01\",\"matchresult\":\"Y\"},"
                + "{\"id\":24001406,\"billtype\":\"bei_elecbalancestate\",\"banktype\":24001402,"
                + "\"company\":24001401,\"protocol\":\"P246\",\"stateno\":\"24ST6\",\"period\":\"2025-01-01\",\"matchresult\":\"Y\"}],"
                + "\"bei_queryelecbalance\":[{\"id\":24001407,\"banktype\":24001402,\"org\":24001401,\"begindate\":\"2025-01-01\","
                + "\"enddate\":\"2025-01-31\"}]}");

        String out = Host.run("op", "bei_queryelecbalance", "queryelecbalance", "24001407");

        assertTrue(out.startsWith("success: true"), out);
        // No finished row gains a urlentry, showing the query skipped both matched periods instead
        // of downloading them again.
        for (DynamicObject finished : Query.find("bei_elecbalancestate", new QFilter("banktype", "=", 24001402L).toArray())) {
            assertTrue(finished.getDynamicObjectCollection("urlentry").isEmpty(), finished.getString("protocol"));
        }
    }

    @Test
    void aMismatchAnsweredByTheBankIsRecordedOnTheStatement() throws Exception {
        // The state row has no match result yet; its reconciliation is found by statement number
        // ST2503.
        Host.load("{\"bd_bankcgsetting\":[{\"id\":25000301,\"number\":\"BC2503\"}],"
                + "\"bank_reconciliation\":[{\"id\":25000302,\"accno\":\"8825000301\",\"currency\":\"C2503\",\"month\":\"202501\","
                + "\"bankcode\":\"BC2503\",\"stateno\":\"ST2503\"}],"
                + "\"bei_elecbalancestate\":[{\"id\":25000303,\"banktype\":25000301,\"period\":\"2025-01-01\",\"stateno\":\"ST2503\"}]}");

        // The second argument, false, reports a mismatch from the bank. The output is not checked,
        // only the stored results.
        Host.run("call", "kd.tmc.bei.business.ebservice.api.EBServiceFacadeImpl", "matchElecBalance", "bei_elecbalancestate:25000303", "false");

        DynamicObject state = Query.find("bei_elecbalancestate", new QFilter("id", "=", 25000303L).toArray()).get(0);
        // Expects result N, feedbackstate BANK_FAIL and the bank message for a balance mismatch,
        // and checkstatus N on the reconciliation.
        assertEquals("N", state.getString("matchresult"));
        assertEquals("BANK_FAIL", state.getString("feedbackstate"));
        assertEquals("余额不符", state.getString("bankreturnmsg"));
        assertEquals("N", Query.find("bank_reconciliation", new QFilter("id", "=", 25000302L).toArray()).get(0).getString("checkstatus"));
    }
}
