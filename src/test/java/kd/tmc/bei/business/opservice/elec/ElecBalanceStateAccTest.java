package kd.tmc.bei.business.opservice.elec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.service.ebservice.bank.Reconciliations;
import kd.tmc.fbp.service.ebservice.bank.StandInBank;

/** J24: per-account balance reconciliation: query, commit to the bank, feedback and status sync, as bin/host runs them. */
class ElecBalanceStateAccTest {

    private static String account(long id, String accNo) {
        return "{\"id\":" + id + ",\"bankaccountnumber\":\"" + accNo + "\",\"bank\":104003,\"currency\":[104002],\"company\":104001,"
                + "\"acctstatus\":\"normal\",\"issetbankinterface\":true}";
    }

    private static String reconciliation(long id, String accNo, String stateNo) {
        return "{\"id\":" + id + ",\"accno\":\"" + accNo + "\",\"currency\":\"C104\",\"month\":\"202502\",\"stateno\":\"" + stateNo + "\"}";
    }

    private static DynamicObject state(long accountId) {
        return Query.find("bei_elecbalancestate_acc", new QFilter("accountbank", "=", accountId).toArray()).get(0);
    }

    private static String run(String opKey, DynamicObject state) throws Exception {
        return Host.run("op", "bei_elecbalancestate_acc", opKey, String.valueOf(state.getPkValue()));
    }

    @Test
    void queriesCommitsFeedsBackAndSyncs() throws Exception {
        Host.load("{\"bos_org\":[{\"id\":104001}],\"bd_currency\":[{\"id\":104002,\"number\":\"C104\"}],"
                + "\"bd_bankcgsetting\":[{\"id\":104009,\"number\":\"BC104\"}],\"bd_finorginfo\":[{\"id\":104003,\"bank_cate\":104009}],"
                + "\"bd_accountbanks\":[" + account(104004, "6210400001") + "," + account(104005, "6210400002") + "],"
                + "\"bank_account\":[{\"accno\":\"6210400001\",\"currency\":\"C104\",\"balance\":300,\"frozen\":0},"
                + "{\"accno\":\"6210400002\",\"currency\":\"C104\",\"balance\":400,\"frozen\":0}],"
                + "\"bank_reconciliation\":[" + reconciliation(104006, "6210400001", "ST104A") + ","
                + reconciliation(104007, "6210400002", "ST104B") + "],"
                + "\"bei_queryelecbalance_acc\":[{\"id\":104008,\"accountbank\":[104004,104005],\"startmonth\":\"2025-01-01\",\"endmonth\":\"2025-03-01\"}]}");

        String out = Host.run("op", "bei_queryelecbalance_acc", "queryelecbalance", "104008");

        assertTrue(out.startsWith("success: true"), out);
        DynamicObject first = state(104004L);
        assertEquals("OP", first.getString("bankstatus"));
        assertEquals("ST104A", first.getString("stateno"));
        assertEquals(0, first.getBigDecimal("amount").compareTo(new BigDecimal("300")));
        assertEquals(104009L, first.getLong("banktype"));

        assertTrue(run("commitbe", first).startsWith("success: true"));
        assertEquals("OS", state(104004L).getString("bankstatus"));
        assertEquals("Y", state(104004L).getString("matchresult"));
        assertTrue(run("syncstatus", first).startsWith("success: true"));
        assertEquals("OC", state(104004L).getString("bankstatus"));

        DynamicObject second = state(104005L);
        assertTrue(run("feedback", second).startsWith("success: true"));
        assertEquals("OC", state(104005L).getString("bankstatus"));
        assertEquals("OTHER_COMPLETED", Query.find("bank_reconciliation", new QFilter("id", "=", 104007L).toArray()).get(0)
                .getString("status"));
    }

    @Test
    void refusesAQueryOverTwelveMonthsAndACommitOfASubmittedRow() throws Exception {
        Host.load("{\"bei_queryelecbalance_acc\":[{\"id\":104101,\"startmonth\":\"2024-01-15\",\"endmonth\":\"2025-01-01\"}],"
                + "\"bei_elecbalancestate_acc\":[{\"id\":104102,\"bankstatus\":\"OS\"}]}");

        String out = Host.run("op", "bei_queryelecbalance_acc", "queryelecbalance", "104101");
        assertTrue(out.contains("error 104101: 开始月与结束月之间不允许超过12个月。"), out);

        out = Host.run("op", "bei_elecbalancestate_acc", "commitbe", "104102");
        assertTrue(out.contains("error 104102: 只能将银行接收状态为“未提交”、“对账失败”或“对账异常”的数据提交银企。"), out);
    }

    @Test
    void commitsTheAccountsOfTwoBanksOfOneCategoryInOneRequest() throws Exception {
        String account = ",\"currency\":[26000902],\"company\":26000901,\"acctstatus\":\"normal\",\"issetbankinterface\":true}";
        String state = ",\"currency\":26000902,\"company\":26000901,\"period\":\"2025-02-01\",\"bankstatus\":\"OP\"}";
        Host.load("{\"bos_org\":[{\"id\":26000901}],\"bd_currency\":[{\"id\":26000902,\"number\":\"C2609\"}],"
                + "\"bd_bankcgsetting\":[{\"id\":26000909,\"number\":\"BC2609\"}],"
                + "\"bd_finorginfo\":[{\"id\":26000903,\"number\":\"B2609A\",\"bank_cate\":26000909},"
                + "{\"id\":26000904,\"number\":\"B2609B\",\"bank_cate\":26000909}],"
                + "\"bd_accountbanks\":[{\"id\":26000905,\"bankaccountnumber\":\"8826000905\",\"bank\":26000903" + account + ","
                + "{\"id\":26000906,\"bankaccountnumber\":\"8826000906\",\"bank\":26000904" + account + "],"
                + "\"bank_reconciliation\":[" + reconciliation(26000907, "8826000905", "ST2609A").replace("C104", "C2609") + ","
                + reconciliation(26000908, "8826000906", "ST2609B").replace("C104", "C2609") + "],"
                + "\"bei_elecbalancestate_acc\":[{\"id\":26000910,\"billno\":\"26EB-910\",\"accountbank\":26000905" + state + ","
                + "{\"id\":26000911,\"billno\":\"26EB-911\",\"accountbank\":26000906" + state + "]}");
        List<Object> accNos = new ArrayList<>();
        StandInBank.register("balanceReconciliation", request -> {
            accNos.add(request.getJSONObject("body").getJSONArray("accNos"));
            return Reconciliations.submit(request);
        });
        try {
            String out = Host.run("op", "bei_elecbalancestate_acc", "commitbe", "26000910", "26000911");
            assertTrue(out.startsWith("success: true"), out);
        } finally {
            StandInBank.register("balanceReconciliation", Reconciliations::submit);
        }
        assertEquals(1, accNos.size(), accNos.toString());
        assertEquals("OS", state(26000906L).getString("bankstatus"));
    }
}
