/*
 * Checks account registration with the bank gateway through EBPayRpcApiImpl, called by class name
 * through Host.run. One test makes three calls in order on the same loaded data. It syncs both
 * accounts with the flag false, lists the logins for the first account, and then syncs the second
 * account with the flag true, which must remove only that account from bank_account.
 */
package kd.tmc.bei.business.ebservice.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

/** J26: registering bank accounts with the gateway, removing them and listing the bank's logins, as bin/host calls them. */
class BankAcctSyncTest {

    private static final String API = EBPayRpcApiImpl.class.getName();

    /**
     * Of the two logins, only the first has a bank name equal to the category of the accounts'
     * branch, so the listing must leave out L-C11-9.
     */
    private static final String DATA = "{\"bos_org\":[{\"id\":111400}],"
            + "\"bd_currency\":[{\"id\":111401,\"number\":\"C111\"}],"
            + "\"bd_bankcgsetting\":[{\"id\":111402,\"name\":\"C11 银行\"}],"
            + "\"bd_admindivision\":[{\"id\":111405,\"name\":\"深圳\"}],"
            + "\"bd_finorginfo\":[{\"id\":111406,\"name\":\"C11 银行深圳分行\",\"bank_cate\":111402,\"city\":111405}],"
            + "\"bd_accountbanks\":[" + account(111407, "6211000001") + "," + account(111408, "6211000002") + "],"
            + "\"bank_login\":[{\"id\":111409,\"bank\":\"C11 银行\",\"loginid\":\"L-C11-1\",\"loginalias\":\"C11 直连\","
            + "\"acctypes\":\"1:基本户\"},{\"id\":111410,\"bank\":\"C11 别家银行\",\"loginid\":\"L-C11-9\"}]}";

    private static String account(long id, String accNo) {
        return "{\"id\":" + id + ",\"bankaccountnumber\":\"" + accNo + "\",\"acctname\":\"C11\",\"bank\":111406,"
                + "\"defaultcurrency\":111401,\"company\":111400,\"finorgtype\":\"0\",\"bankinterface\":\"L-C11-1\"}";
    }

    /**
     * Counts the bank_account rows with that number: 1 means registered once, 0 means removed, and
     * a duplicate registration would show as 2.
     */
    private static int held(String accNo) {
        return Query.find("bank_account", new QFilter("accno", "=", accNo).toArray()).size();
    }

    @Test
    void registersAndRemovesAccountsAndListsTheLoginsOfTheirBank() throws Exception {
        Host.load(DATA);
        String out = Host.run("call", API, "syncBankAccts", "[\"bd_accountbanks:111407\",\"bd_accountbanks:111408\"]", "false");
        assertTrue(out.contains("\"statusCode\":\"SUCCESS\""), out);
        assertEquals(1, held("6211000001"));
        assertEquals(1, held("6211000002"));

        out = Host.run("call", API, "getBankLoginList", "bd_accountbanks:111407");
        // The acctypes text of the form key:name comes back as a map per login, here 1 mapped to
        // 基本户.
        assertTrue(out.contains("\"loginMap\":{\"L-C11-1\":\"C11 直连\"}") && out.contains("\"L-C11-1\":{\"1\":\"基本户\"}"), out);

        out = Host.run("call", API, "syncBankAcct", "bd_accountbanks:111408", "true");
        assertTrue(out.contains("\"statusCode\":\"SUCCESS\""), out);
        assertEquals(1, held("6211000001"));
        assertEquals(0, held("6211000002"));
    }
}
