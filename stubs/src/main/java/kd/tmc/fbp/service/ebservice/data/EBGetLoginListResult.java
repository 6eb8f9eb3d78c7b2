package kd.tmc.fbp.service.ebservice.data;

import java.util.Map;

/**
 * Treasury base library stand-in: the bank logins the gateway lists: name by login id, account
 * types (type to name) by login id.
 */
public class EBGetLoginListResult extends EBResult {
    private Map<String, String> loginMap;
    private Map<String, Map<String, String>> bankAccTypeMap;

    public Map<String, String> getLoginMap() {
        return loginMap;
    }

    public void setLoginMap(Map<String, String> loginMap) {
        this.loginMap = loginMap;
    }

    public Map<String, Map<String, String>> getBankAccTypeMap() {
        return bankAccTypeMap;
    }

    public void setBankAccTypeMap(Map<String, Map<String, String>> bankAccTypeMap) {
        this.bankAccTypeMap = bankAccTypeMap;
    }
}
