/*
 * Loads a small data set into the host and checks two flows end to end. The first runs matchrule
 * on three bank transaction details and expects each detail's rule name from the one loaded rule.
 * It then runs the pay and receipt rule tasks and checks the bills built from the named details.
 * The second calls the work bench service through the host to turn one credit detail into a
 * transfer-up bill. The tests use separate id ranges, 860xx and 861xx.
 */
package kd.tmc.bei.business.task.recpayintel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

/** J11: details are named by the receipt-payment rules, and the rule tasks generate the pay and receipt bills through the conversion, as bin/host runs them. */
class IntelRuleTaskTest {

    /**
     * Uses one equality filter; callers take get(0), which throws IndexOutOfBoundsException on an
     * empty list, so a missing record fails the test there.
     */
    private static List<DynamicObject> find(String entity, String field, Object value) {
        return Query.find(entity, new QFilter(field, "=", value).toArray());
    }

    @Test
    void namesByRuleAndGeneratesTheBills() throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Shared JSON prefix giving each detail the same company, currency, today's date and
        // receredtype "0"; it ends in a comma so every detail appends its own fields and closing
        // brace.
        String detail = "{\"company\":86002,\"currency\":86001,\"bizdate\":\"" + today + "\",\"biztime\":\"" + today + " 09:00:00\",\"receredtype\":\"0\",";
        // Both accounts belong to org 86002 and sit under rule R86, which has a pay entry with
        // keyword "rent" and a rec entry with opposite unit "Buyer". Detail 86010 pays 300 for
        // "office rent", 86011 receives 450 from "Buyer Co", and 86012 pays 20 for "misc" with no
        // bankcheckflag.
        Host.load("{\"bd_currency\":[{\"id\":86001,\"number\":\"C860\"}],\"bos_org\":[{\"id\":86002}],"
                + "\"bd_accountbanks\":[{\"id\":86003,\"bankaccountnumber\":\"6286000003\",\"company\":86002},"
                + "{\"id\":86004,\"bankaccountnumber\":\"6286000004\",\"company\":86002,\"iselecpayment\":true}],"
                + "\"bd_settlementtype\":[{\"id\":86005,\"settlementtype\":\"15\",\"enable\":\"1\"}],"
                + "\"cas_recpayrule\":[{\"id\":86006,\"number\":\"R86\",\"enable\":\"1\",\"accountbank\":[86003,86004],\"entryentity\":["
                + "{\"e_rulesname\":\"Rent 86\",\"e_direction\":\"pay\",\"e_keyword\":\"rent\"},{\"e_rulesname\":\"Sales 86\",\"e_direction\":\"rec\",\"e_oppunit\":\"Buyer\"}]}],"
                + "\"bei_transdetail_cas\":["
                + detail + "\"id\":86010,\"billno\":\"TD-86010\",\"accountbank\":86003,\"debitamount\":300,\"description\":\"office rent\",\"bankcheckflag\":\"F86010\"},"
                + detail + "\"id\":86011,\"billno\":\"TD-86011\",\"accountbank\":86004,\"creditamount\":450,\"oppunit\":\"Buyer Co\",\"bankcheckflag\":\"F86011\"},"
                + detail + "\"id\":86012,\"billno\":\"TD-86012\",\"accountbank\":86003,\"debitamount\":20,\"description\":\"misc\"}]}");

        assertTrue(Host.run("op", "bei_transdetail", "matchrule", "86010", "86011", "86012").startsWith("success: true"));
        assertEquals("Rent 86", find("bei_transdetail", "id", 86010L).get(0).getString("rulename"));
        assertEquals("Sales 86", find("bei_transdetail", "id", 86011L).get(0).getString("rulename"));
        // "misc" holds neither the keyword nor the opposite unit, and the expected name is the
        // empty string, not null.
        assertEquals("", find("bei_transdetail", "id", 86012L).get(0).getString("rulename"));

        Host.run("task", "kd.tmc.bei.business.task.recpayintel.IntelPayRuleTask");
        Host.run("task", "kd.tmc.bei.business.task.recpayintel.IntelRecRuleTask");
        DynamicObject pay = find("cas_paybill", "sourcebillid", 86010L).get(0);
        // compareTo ignores scale, so a stored 300.00 still matches 300, where BigDecimal.equals
        // would not.
        assertEquals(0, pay.getBigDecimal("actpayamt").compareTo(new java.math.BigDecimal(300)));
        // Expects the detail's bankcheckflag copied into the first bankcheckentity row.
        assertEquals("F86010", pay.getDynamicObjectCollection("bankcheckentity").get(0).getString("ebankcheckflag"));
        DynamicObject rec = find("cas_recbill", "sourcebillid", 86011L).get(0);
        assertEquals(86005L, rec.getLong("settletype"));
        assertEquals("A", rec.getString("billstatus"));
        // Detail 86012 got no rule name above, so no pay bill is expected for it.
        assertTrue(find("cas_paybill", "sourcebillid", 86012L).isEmpty());
    }

    @Test
    void generatesATransferUpBillFromADetail() throws Exception {
        // The credit detail of 880 sits on account 86103, and its oppbanknumber is the number of
        // account 86104.
        Host.load("{\"bd_currency\":[{\"id\":86101,\"number\":\"C861\"}],\"bos_org\":[{\"id\":86102}],"
                + "\"bd_accountbanks\":[{\"id\":86103,\"bankaccountnumber\":\"6286100003\",\"company\":86102},"
                + "{\"id\":86104,\"bankaccountnumber\":\"6286100004\",\"company\":86102}],"
                + "\"bei_transdetail\":[{\"id\":86110,\"company\":86102,\"accountbank\":86103,\"currency\":86101,\"bizdate\":\"2026-03-02\","
                + "\"creditamount\":880,\"oppbanknumber\":\"6286100004\",\"receredtype\":\"0\"}]}");
        // The arguments are the detail ids as a JSON array, the source entity, two empty JSON
        // objects, the target entity and an empty string.
        Host.run("call", "kd.tmc.bei.business.service.factory.impl.WorkBenchServiceImpl", "execute", "[86110]", "bei_transdetail", "{}", "{}",
                "fca_transupbill", "");
        DynamicObject bill = find("fca_transupbill", "sourcebillid", 86110L).get(0);
        // The bill keeps the detail's own account; its first entry carries the 880, and its
        // subacct is 86104, the account whose number matched oppbanknumber.
        assertEquals(86103L, bill.getLong("accountbank"));
        assertEquals(0, bill.getDynamicObjectCollection("entrys").get(0).getBigDecimal("transamt").compareTo(new java.math.BigDecimal(880)));
        assertEquals(86104L, bill.getDynamicObjectCollection("entrys").get(0).getLong("subacct"));
    }
}
