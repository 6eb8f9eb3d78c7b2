/*
 * Calls the check-flag upgrade once over pay, receipt, claim-center and bank journal bills, then
 * checks the bankcheckentity rows on each bill. The flags helper reads one bill's entries by id.
 */
package kd.tmc.bei.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

/** J27: the check-flag upgrade fills the check-flag entries of bills that lack them, as bin/host calls it. */
class BankCheckFlagUpdateServiceTest {

    private static DynamicObjectCollection flags(String entity, long id) {
        return Query.find(entity, new QFilter("id", "=", id).toArray()).get(0).getDynamicObjectCollection("bankcheckentity");
    }

    @Test
    void fillsTheFlagEntriesFromTheTagOrTheFlag() throws Exception {
        // 84040 has only bankcheckflag. 84041 also has a bankcheckflag_tag with two
        // comma-separated flags. 84042 already has one entry with its flag.
        Host.load("{\"cas_paybill\":[{\"id\":84040,\"billno\":\"PAY-84040\",\"bankcheckflag\":\"F84040\"},"
                + "{\"id\":84041,\"billno\":\"PAY-84041\",\"bankcheckflag\":\"F84041\",\"bankcheckflag_tag\":\"F84041A,F84041B\"}],"
                + "\"cas_recbill\":[{\"id\":84042,\"billno\":\"REC-84042\",\"bankcheckflag\":\"F84042\",\"bankcheckentity\":[{\"ebankcheckflag\":\"F84042\"}]}],"
                + "\"cas_claimcenterbill\":[{\"id\":84044,\"billno\":\"CCB-84044\",\"bankcheckflag\":\"F84044\"}],"
                + "\"cas_bankjournal\":[{\"id\":84045,\"billno\":\"BJ-84045\",\"bankcheckflag\":\"F84045\"}]}");

        String out = Host.run("call", "kd.tmc.bei.business.service.BankCheckFlagUpdateService", "transDetailAndBillUpdata");
        assertTrue(out.contains("SUCCESS"), out);
        assertEquals("F84040", flags("cas_paybill", 84040).get(0).getString("ebankcheckflag"));
        // When a tag is present, its two flags become two entries in tag order, instead of the
        // single bankcheckflag.
        assertEquals(2, flags("cas_paybill", 84041).size());
        assertEquals("F84041B", flags("cas_paybill", 84041).get(1).getString("ebankcheckflag"));
        // The existing entry is not duplicated, so 84042 still has one entry.
        assertEquals(1, flags("cas_recbill", 84042).size());
        assertEquals("F84044", flags("cas_claimcenterbill", 84044).get(0).getString("ebankcheckflag"));
        assertEquals("F84045", flags("cas_bankjournal", 84045).get(0).getString("ebankcheckflag"));
    }
}
