/*
 * Matches bank transaction details to payment and receipt bills through three paths: the matchbill
 * op, the automatch task helper and the automatch op on the intelligent-payment entity. The helper
 * and the op rely on smart-match rules whose plans compare detail fields with bill fields. After
 * each run, the test reads back both the detail and the bill and checks the claim state, the
 * matching way, the bill number on the detail and the bill's match flag. The later helpers build
 * one company per id block, so the last test can run two companies' details in a single automatch
 * call and check that each company uses its own rule.
 */
package kd.tmc.bei.business.opservice.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

/** J10: a detail is matched with the cas_paybill of the same check flag and amount, as bin/host runs the matchbill op. */
class TransDetailMatchBillTest {

    /**
     * Reads one row of the entity by id afresh; get(0) fails the test when the row is absent.
     */
    private static DynamicObject one(String entity, long id) {
        return Query.find(entity, new QFilter("id", "=", id).toArray()).get(0);
    }

    @Test
    void matchesTheBillOfTheSameFlagAndLeavesTheOtherDetail() throws Exception {
        // The payment bill and detail 82020 share check flag F82010 and the amount 100. Detail
        // 82021 has flag F82099 and the amount 55, so no bill fits it.
        Host.load("{\"bd_currency\":[{\"id\":82001,\"number\":\"C820\"}],\"bos_org\":[{\"id\":82002}],"
                + "\"bd_accountbanks\":[{\"id\":82003,\"bankaccountnumber\":\"6282000001\",\"company\":82002}],"
                + "\"cas_paybill\":[{\"id\":82010,\"billno\":\"PAY-82010\",\"billstatus\":\"D\",\"org\":82002,\"actpayamt\":100,"
                + "\"dpcurrency\":82001,\"payeracctbank\":82003,\"bankcheckflag\":\"F82010\",\"matchflag\":\"0\",\"unmatchamountpay\":100,"
                + "\"bankcheckentity\":[{\"ebankcheckflag\":\"F82010\"}]}],"
                + "\"bei_transdetail_cas\":["
                + "{\"id\":82020,\"billno\":\"TD-82020\",\"company\":82002,\"accountbank\":82003,\"currency\":82001,\"debitamount\":100,\"creditamount\":0,\"bankcheckflag\":\"F82010\",\"receredtype\":\"0\"},"
                + "{\"id\":82021,\"billno\":\"TD-82021\",\"company\":82002,\"accountbank\":82003,\"currency\":82001,\"debitamount\":55,\"creditamount\":0,\"bankcheckflag\":\"F82099\",\"receredtype\":\"0\"}]}");

        // The op reports overall success even though one of the two details finds no bill.
        String out = Host.run("op", "bei_transdetail_cas", "matchbill", "82020", "82021");
        assertTrue(out.startsWith("success: true"), out);

        DynamicObject matched = one("bei_transdetail_cas", 82020);
        // Claim type 3 means the detail is matched, and beipay is the way the matchbill op
        // records.
        assertEquals("3", matched.getString("receredtype"));
        assertEquals("beipay", matched.getString("receredway"));
        assertEquals("PAY-82010", matched.getString("recedbillnumber"));
        assertEquals(1, matched.getDynamicObjectCollection("recedbillentry").size());
        assertEquals(82010L, matched.getDynamicObjectCollection("recedbillentry").get(0).getLong("e_recedbillid"));
        DynamicObject bill = one("cas_paybill", 82010);
        // The bill's match flag becomes 2 and its unmatched amount drops from 100 to zero, since
        // the full amount was matched.
        assertEquals("2", bill.getString("matchflag"));
        assertEquals(0, bill.getBigDecimal("unmatchamountpay").signum());

        // The detail with the other flag keeps claim type 0 and gets no entry.
        DynamicObject other = one("bei_transdetail_cas", 82021);
        assertEquals("0", other.getString("receredtype"));
        assertTrue(other.getDynamicObjectCollection("recedbillentry").isEmpty());
    }

    @Test
    void smartRulesMatchAReceiptWithItsRecBill() throws Exception {
        // The rule's plan requires the detail's credit amount to equal the bill's actrecamt and
        // its oppunit to equal the bill's payername. Both are 250 and "Customer 82" here, and
        // bd_accountbanks_u gives the account a use org of the same company.
        Host.load("{\"bd_currency\":[{\"id\":82101,\"number\":\"C821\"}],\"bos_org\":[{\"id\":82102}],"
                + "\"bd_accountbanks\":[{\"id\":82103,\"bankaccountnumber\":\"6282100003\",\"company\":82102}],"
                + "\"bd_accountbanks_u\":[{\"id\":82104,\"dataid\":82103,\"useorgid\":82102}],"
                + "\"cas_smartmatch\":[{\"id\":82180,\"biztype\":\"rec\",\"enable\":\"1\",\"autorec\":false,\"entryentity\":[{\"e_rulesname\":\"amount and payer 82\",\"e_isenable\":true,"
                + "\"e_matchplan_real_TAG\":\"[{\\\"transdetailfields\\\":\\\"creditamount\\\",\\\"bizfields\\\":\\\"actrecamt\\\",\\\"relation\\\":\\\"equals\\\"},"
                + "{\\\"transdetailfields\\\":\\\"oppunit\\\",\\\"bizfields\\\":\\\"payername\\\",\\\"relation\\\":\\\"equals\\\"}]\"}]}],"
                + "\"cas_recbill\":[{\"id\":82181,\"billno\":\"REC-82181\",\"billstatus\":\"C\",\"org\":82102,\"payername\":\"Customer 82\",\"actrecamt\":250,"
                + "\"currency\":82101,\"accountbank\":82103,\"matchflag\":\"0\",\"unmatchamountrec\":250}],"
                + "\"bei_transdetail_cas\":[{\"id\":82182,\"billno\":\"TD-82182\",\"company\":82102,\"accountbank\":82103,\"currency\":82101,"
                + "\"bizdate\":\"2026-12-03\",\"creditamount\":250,\"receredtype\":\"0\",\"oppunit\":\"Customer 82\",\"bankcheckflag\":\"F82182\"}]}");

        // The helper takes a JSON list of "entity:id" details plus the business type, and runs the
        // rule match directly instead of through an op.
        Host.run("call", "kd.tmc.bei.business.task.recpayintel.IntelRecPayAutoMatchTaskHelper", "autoMatch", "[\"bei_intelrec:82182\"]", "rec");
        DynamicObject detail = one("bei_transdetail_cas", 82182);
        assertEquals("automatch", detail.getString("receredway"));
        // The detail records the name of the rule entry that matched.
        assertEquals("amount and payer 82", detail.getString("rulename"));
        assertEquals("REC-82181", detail.getString("recedbillnumber"));
        assertEquals("2", one("cas_recbill", 82181).getString("matchflag"));
    }

    @Test
    void automatchOpMatchesTheDetailARuleFitsAndRefusesOneWithAClaimNotice() throws Exception {
        // Common opening of each intelligent-payment detail, left open so that each detail appends
        // its id, bill number, debit and opposite unit.
        String detail = "{\"company\":82202,\"accountbank\":82203,\"currency\":82201,\"bizdate\":\"2026-12-03\",\"receredtype\":\"0\",";
        Host.load("{\"bd_currency\":[{\"id\":82201,\"number\":\"C822\"}],\"bos_org\":[{\"id\":82202}],"
                + "\"bd_accountbanks\":[{\"id\":82203,\"bankaccountnumber\":\"6282200003\",\"company\":82202}],"
                + "\"bd_accountbanks_u\":[{\"id\":82204,\"dataid\":82203,\"useorgid\":82202}],"
                + "\"cas_smartmatch\":[{\"id\":82280,\"biztype\":\"pay\",\"enable\":\"1\",\"autopay\":false,\"entryentity\":[{\"e_rulesname\":\"amount and payee 822\",\"e_isenable\":true,"
                + "\"e_matchplan_real_TAG\":\"[{\\\"transdetailfields\\\":\\\"debitamount\\\",\\\"bizfields\\\":\\\"actpayamt\\\",\\\"relation\\\":\\\"equals\\\"},"
                + "{\\\"transdetailfields\\\":\\\"oppunit\\\",\\\"bizfields\\\":\\\"payeename\\\",\\\"relation\\\":\\\"equals\\\"}]\"}]}],"
                + "\"cas_paybill\":[{\"id\":82281,\"billno\":\"PAY-82281\",\"billstatus\":\"D\",\"org\":82202,\"payeename\":\"Supplier 822\",\"actpayamt\":300,"
                + "\"dpcurrency\":82201,\"payeracctbank\":82203,\"matchflag\":\"0\",\"unmatchamountpay\":300}],"
                + "\"bei_intelpay\":[" + detail + "\"id\":82290,\"billno\":\"TD-82290\",\"debitamount\":300,\"oppunit\":\"Supplier 822\"},"
                + detail + "\"id\":82291,\"billno\":\"TD-82291\",\"debitamount\":77,\"oppunit\":\"Other 822\"},"
                + detail + "\"id\":82292,\"billno\":\"TD-82292\",\"debitamount\":300,\"oppunit\":\"Supplier 822\",\"claimnoticebillno\":\"CN-82292\"}]}");

        String out = Host.run("op", "bei_intelpay", "automatch", "82290", "82291", "82292");

        // The detail with a claim notice is refused with an error, even though its amount and
        // payee match the bill.
        assertTrue(out.contains("error 82292: 交易明细编号：TD-82292已进行通知认领，不能入账。"), out);
        DynamicObject matched = one("bei_intelpay", 82290);
        assertEquals("automatch", matched.getString("receredway"));
        assertEquals("PAY-82281", matched.getString("recedbillnumber"));
        // A detail that no rule fits stays at claim type 0.
        assertEquals("0", one("bei_intelpay", 82291).getString("receredtype"));
        assertEquals("0", one("bei_intelpay", 82292).getString("receredtype"));
        // The bill is matched once, by 82290 only.
        assertEquals("2", one("cas_paybill", 82281).getString("matchflag"));
    }

    /**
     * Plan shared by the multi-company test: credit amount equals actrecamt and oppunit equals
     * payername. It is escaped twice because it sits as a JSON string inside the loaded JSON.
     */
    private static final String PLAN_26 = "\"e_matchplan_real_TAG\":\"[{\\\"transdetailfields\\\":\\\"creditamount\\\",\\\"bizfields\\\":\\\"actrecamt\\\",\\\"relation\\\":\\\"equals\\\"},"
            + "{\\\"transdetailfields\\\":\\\"oppunit\\\",\\\"bizfields\\\":\\\"payername\\\",\\\"relation\\\":\\\"equals\\\"}]\"";

    /** A rule entry condition: the field equals the value. */
    private static String condition(String tag, String field, String value) {
        // Builds a one-row filter with compareType "=". It is escaped twice, like the plan, and
        // starts with a comma so that it can follow the plan inside an entry.
        return ",\"" + tag + "\":\"{\\\"filterCondition\\\":{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"" + field
                + "\\\",\\\"compareType\\\":\\\"=\\\",\\\"value\\\":\\\"" + value + "\\\"}]}}\"";
    }

    /** Company id with its account (id+1), receipt bill (id+2) and pending detail (id+3) of 100 from "Payer id", and its rec rule (id+4). */
    private static void company(long id, String ruleEntries) throws Exception {
        // The use entry takes id + 5. The rule is limited to the company through its org entry,
        // and the bill and the detail both carry the amount 100 and "Payer " + id, so the plan
        // alone fits them. The shared currency 26002000 must already be loaded.
        Host.load("{\"bos_org\":[{\"id\":" + id + "}],\"bd_accountbanks\":[{\"id\":" + (id + 1) + ",\"bankaccountnumber\":\"88" + id + "\",\"company\":" + id + "}],"
                + "\"bd_accountbanks_u\":[{\"id\":" + (id + 5) + ",\"dataid\":" + (id + 1) + ",\"useorgid\":" + id + "}],"
                + "\"cas_smartmatch\":[{\"id\":" + (id + 4) + ",\"biztype\":\"rec\",\"enable\":\"1\",\"org_entry\":[{\"u_org\":" + id + "}],\"entryentity\":[" + ruleEntries + "]}],"
                + "\"cas_recbill\":[{\"id\":" + (id + 2) + ",\"billno\":\"26REC-" + id + "\",\"billstatus\":\"C\",\"org\":" + id + ",\"payername\":\"Payer " + id + "\",\"actrecamt\":100,"
                + "\"currency\":26002000,\"accountbank\":" + (id + 1) + ",\"matchflag\":\"0\",\"unmatchamountrec\":100}],"
                + "\"bei_transdetail_cas\":[{\"id\":" + (id + 3) + ",\"billno\":\"26TD-" + id + "\",\"company\":" + id + ",\"accountbank\":" + (id + 1) + ",\"currency\":26002000,"
                + "\"bizdate\":\"2026-12-03\",\"creditamount\":100,\"receredtype\":\"0\",\"oppunit\":\"Payer " + id + "\"}]}");
    }

    /**
     * For example, matchedBill(26002010, "26002010", "26002020") sends
     * ["bei_intelrec:26002013","bei_intelrec:26002023"] and returns the bill number on detail
     * 26002013.
     */
    private static String matchedBill(long companyId, String... companies) throws Exception {
        String[] details = new String[companies.length];
        for (int i = 0; i < companies.length; i++) {
            // Each company's pending detail sits at its id + 3.
            details[i] = "\"bei_intelrec:" + (Long.parseLong(companies[i]) + 3) + "\"";
        }
        // All the given companies' details go through a single helper call, so their rules are
        // applied side by side in one run.
        Host.run("call", "kd.tmc.bei.business.task.recpayintel.IntelRecPayAutoMatchTaskHelper", "autoMatch", "[" + String.join(",", details) + "]", "rec");
        // Only the first company's detail is returned; callers read the others with one().
        return one("bei_transdetail_cas", companyId + 3).getString("recedbillnumber");
    }

    @Test
    void eachCompanyMatchesByItsOwnRulesWhateverTheOtherCompanysConditions() throws Exception {
        // The currency is loaded first, because every company built below refers to it.
        Host.load("{\"bd_currency\":[{\"id\":26002000,\"number\":\"C2620\"}]}");
        String plain = "{\"e_rulesname\":\"plain 26\",\"e_isenable\":true," + PLAN_26 + "}";
        company(26002010, plain);
        company(26002020, "{\"e_rulesname\":\"by payer 26\",\"e_isenable\":true," + PLAN_26
                + condition("detailcondition_real_TAG", "oppunit", "Payer 26002020") + "}");
        company(26002030, plain);
        company(26002040, "{\"e_rulesname\":\"by bill payer 26\",\"e_isenable\":true," + PLAN_26
                + condition("bizcondition_real_TAG", "payername", "Payer 26002040") + "}");
        // Company 26002050's first rule entry has no plan; the match must still come from its
        // second entry.
        company(26002050, "{\"e_rulesname\":\"no plan yet 26\",\"e_isenable\":true},"
                + "{\"e_rulesname\":\"plain 26\",\"e_isenable\":true," + PLAN_26 + "}");

        // Companies 26002010 and 26002020 run together, and each detail still gets its own
        // company's bill.
        assertEquals("26REC-26002010", matchedBill(26002010, "26002010", "26002020"));
        assertEquals("26REC-26002020", one("bei_transdetail_cas", 26002023).getString("recedbillnumber"));
        // Companies 26002030 and 26002040 run together in the same way.
        assertEquals("26REC-26002030", matchedBill(26002030, "26002030", "26002040"));
        assertEquals("26REC-26002040", one("bei_transdetail_cas", 26002043).getString("recedbillnumber"));
        // Company 26002050 runs alone to check the entry without a plan.
        assertEquals("26REC-26002050", matchedBill(26002050, "26002050"));
    }
}
