/*
 * Checks that the save operation on bei_elecstatement rejects a row whose debit or credit mark has
 * no positive matching amount, and that only statements passing the check are saved, which the
 * billtype field shows.
 */
package kd.tmc.bei.business.opservice.elec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** J22 save: the statement save operation as bin/host runs it. */
class ElecStatementSaveTest {

    /**
     * Builds a draft statement whose first row takes the given mark and amounts and whose second
     * row is always a valid credit of 5.
     */
    private static String statement(long id, String mark, String debit, String credit) {
        return "{\"id\":" + id + ",\"billno\":\"S" + id + "\",\"billstatus\":\"A\",\"entryentity\":["
                + "{\"e_creditmark\":\"" + mark + "\",\"e_debitamount\":" + debit + ",\"e_creditamount\":" + credit + "},"
                + "{\"e_creditmark\":\"C\",\"e_creditamount\":5}]}";
    }

    @Test
    void savesGoodStatementsAndRejectsARowWithoutItsAmount() throws Exception {
        // 71 has a debit of 10 and passes; 72 is marked debit with a debit of 0 and fails.
        Host.load("{\"bei_elecstatement\":[" + statement(71, "D", "10", "0") + "," + statement(72, "D", "0", "3") + "]}");

        String out = Host.run("op", "bei_elecstatement", "save", "71", "72");

        assertTrue(out.contains("error 72: 借贷标志为借方，借方金额必须大于0。"), out);
        // billtype is filled on the saved 71 and stays empty on 72, so one bad statement does not
        // block another in the same run.
        assertEquals("bei_elecstatement", BusinessDataServiceHelper.loadSingle(71L, "bei_elecstatement").getString("billtype"));
        assertEquals("", BusinessDataServiceHelper.loadSingle(72L, "bei_elecstatement").getString("billtype"));
    }

    @Test
    void creditRowNeedsAPositiveCreditAmount() throws Exception {
        // 73 is marked credit with a credit of 0, so it fails even though its debit amount is 9.
        Host.load("{\"bei_elecstatement\":[" + statement(73, "C", "9", "0") + "]}");

        String out = Host.run("op", "bei_elecstatement", "save", "73");

        assertTrue(out.contains("error 73: 借贷标志为贷方，贷方金额必须大于0。"), out);
    }
}
