/*
 * Checks that withdrawing cas payment bills removes their bank payment bills only where nothing
 * was sent. Bill 55031 (status B, pay state OP, source 55021) must be deleted and 55032 (status C,
 * pay state BP, source 55022) kept. One result per requested source comes back, in request order.
 */
package kd.tmc.bei.business.ebservice.service.others;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.host.Host;
import kd.bos.servicehelper.QueryServiceHelper;

/** J8 withdrawal of the bank payment bills of withdrawn cas payment bills, as bin/host calls it. */
class BankAgentBillRollbackTest {

    private static final String DATA = "{"
            + "\"bos_org\":[{\"id\":55001,\"number\":\"O55001\"}],"
            + "\"bei_bankpaybill\":[" + bill(55031, 55021, "B", "OP") + "," + bill(55032, 55022, "C", "BP") + "]}";

    /**
     * Links each bill to its cas_paybill source through srcbilltype and sourcebillid.
     */
    private static String bill(long id, long srcId, String status, String payState) {
        return "{\"id\":" + id + ",\"billno\":\"BP" + id + "\",\"billstatus\":\"" + status + "\",\"bankpaystate\":\""
                + payState + "\",\"company\":55001,\"srcbilltype\":\"cas_paybill\",\"sourcebillid\":" + srcId + "}";
    }

    @Test
    void deletesUnsentBankBillsAndReportsEachSource() throws Exception {
        Host.load(DATA);

        JSONArray results = JSON.parseArray(Host.run("call", BankAgentBillRollbackService.class.getName(),
                "bankBillRollback", "bei_bankpaybill", "[55021,55022,55023]", "false"));

        // Source 55023 has no bank bill and still gets an entry, reported as ROLLBACK like the
        // deleted 55021; only the kept 55022 reports SUCCESS.
        assertEquals(3, results.size());
        assertEquals("ROLLBACK", results.getJSONObject(0).getString("statusCode"));
        assertEquals(55022L, results.getJSONObject(1).getLongValue("payBillId"));
        assertEquals("SUCCESS", results.getJSONObject(1).getString("statusCode"));
        assertEquals("ROLLBACK", results.getJSONObject(2).getString("statusCode"));
        assertFalse(QueryServiceHelper.exists("bei_bankpaybill", 55031L));
        assertTrue(QueryServiceHelper.exists("bei_bankpaybill", 55032L));
    }
}
