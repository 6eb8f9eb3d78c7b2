/*
 * Drives the save and testconnect operations of the bank-enterprise service configuration, and the
 * save of cross-border transaction types, checking the success prefix and each error text. The
 * first test runs a filled configuration through save and the connection test, then an incomplete
 * one, then a change refused while a bank pay bill is in state "BP". The other tests cover failed
 * connection tests, a second default type in one bank category, and a repeated bank category in
 * the scope entries.
 */
package kd.tmc.bei.business.opservice.serviceconfig;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

/** J25: saving the bank-enterprise service settings, testing the connection and the cross-border transaction types, as bin/host runs them. */
class ServiceConfigTest {

    @Test
    void savesAFilledConfigurationRefusesAnIncompleteOneOrAChangeWhileBillsAreInFlightAndTestsTheConnection() throws Exception {
        // Enabled, with both a server address and a customer id, so save and the connection test
        // are expected to pass.
        Host.load("{\"bei_serviceconfig\":[{\"id\":111001,\"isenable\":true,\"serveraddress\":\"http://127.0.0.1:8080\","
                + "\"customerid\":\"C110001\"}]}");
        String out = Host.run("op", "bei_serviceconfig", "save", "111001");
        assertTrue(out.startsWith("success: true"), out);
        out = Host.run("op", "bei_serviceconfig", "testconnect", "111001");
        assertTrue(out.startsWith("success: true") && out.contains("message: 连接成功。"), out);

        Host.load("{\"bei_serviceconfig\":[{\"id\":111002,\"isenable\":true,\"serveraddress\":\"http://\",\"customerid\":\"\"}]}");
        out = Host.run("op", "bei_serviceconfig", "save", "111002");
        assertTrue(out.startsWith("success: false") && out.contains("error 111002: 独立版银企云服务启用时，服务器地址不能为空。")
                && out.contains("error 111002: 客户ID号不能为空。"), out);

        // The pay bill in state "BP" is enough to refuse the save, even though config 111003 is
        // not enabled.
        Host.load("{\"bei_bankpaybill\":[{\"id\":111301,\"bankpaystate\":\"BP\"}],"
                + "\"bei_serviceconfig\":[{\"id\":111003,\"isenable\":false}]}");
        out = Host.run("op", "bei_serviceconfig", "save", "111003");
        assertTrue(out.startsWith("success: false")
                && out.contains("error 111003: 保存失败，请先等待在途银行单据处理完成，再修改银企服务配置。"), out);
    }

    @Test
    void failsTheConnectionTestWithNoEnabledServiceOrAnEmptyAddress() throws Exception {
        // the configuration is one record: the test reads the first, so 111001 is reused here
        Host.load("{\"bei_serviceconfig\":[{\"id\":111001,\"isenable\":false}]}");
        // A disabled configuration fails the connection test before any address is looked at.
        String out = Host.run("op", "bei_serviceconfig", "testconnect", "111001");
        assertTrue(out.startsWith("success: false") && out.contains("message: 未启用银企服务，请先启用并填写服务器地址和客户ID号。"), out);

        // Enabled but with an empty address, which gives a different message from the disabled
        // case.
        Host.load("{\"bei_serviceconfig\":[{\"id\":111001,\"isenable\":true,\"serveraddress\":\"\",\"customerid\":\"C110001\"}]}");
        out = Host.run("op", "bei_serviceconfig", "testconnect", "111001");
        assertTrue(out.startsWith("success: false") && out.contains("message: 银企服务的服务器地址为空，无法连接。"), out);
    }

    @Test
    void refusesASecondDefaultTransactionTypeOfABankCategory() throws Exception {
        // 111201 is already the default for category 111101, so saving 111202 as a second default
        // fails. 111203 is not a default and is accepted in the same run.
        Host.load("{\"bd_bankcgsetting\":[{\"id\":111101,\"name\":\"C11 银行\"}],"
                + "\"bei_crosstrantype\":[{\"id\":111201,\"name\":\"货物贸易\",\"bankcate\":111101,\"isdefault\":true},"
                + "{\"id\":111202,\"name\":\"服务贸易\",\"bankcate\":111101,\"isdefault\":true},"
                + "{\"id\":111203,\"name\":\"资本项目\",\"bankcate\":111101,\"isdefault\":false}]}");
        String out = Host.run("op", "bei_crosstrantype", "save", "111202", "111203");
        assertTrue(out.startsWith("success: false") && out.contains("successPkIds: [111203]")
                && out.contains("error 111202: 同一银行类别只能存在一个默认交易类型。"), out);
    }

    @Test
    void reportsARepeatedBankCategoryOfTheScopeAndPassesOverARowWithoutOne() throws Exception {
        // Scope rows 1 and 3 name the same category and row 2 names none. The error reports row 3,
        // so rows are counted from one with the empty row included, and the empty row raises no
        // error of its own.
        Host.load("{\"bd_bankcgsetting\":[{\"id\":27000051,\"name\":\"C27 bank\"}],"
                + "\"bei_serviceconfig\":[{\"id\":27000053,\"isenable\":true,\"serveraddress\":\"http://127.0.0.1:8080\",\"customerid\":\"C27\","
                + "\"isenable2\":true,\"appscope_entity\":[{\"e_bankcgno\":27000051},{},{\"e_bankcgno\":27000051}]}]}");
        String out = Host.run("op", "bei_serviceconfig", "save", "27000053");
        assertTrue(out.startsWith("success: false") && out.contains("error 27000053: 适用范围第3行银行类别已存在，请勿重复填写。"), out);
    }
}
