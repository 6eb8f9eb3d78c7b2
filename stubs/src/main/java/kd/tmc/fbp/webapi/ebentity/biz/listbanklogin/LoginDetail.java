package kd.tmc.fbp.webapi.ebentity.biz.listbanklogin;

import java.util.List;

/** Treasury base library stand-in: one bank login in the gateway's login list answer. */
public class LoginDetail {
    private String loginID;
    private String loginAlias;
    private String bankVersionName;
    private List<BankAccTypes> bankAccTypes;

    public String getLoginID() {
        return loginID;
    }

    public void setLoginID(String loginID) {
        this.loginID = loginID;
    }

    public String getLoginAlias() {
        return loginAlias;
    }

    public void setLoginAlias(String loginAlias) {
        this.loginAlias = loginAlias;
    }

    public String getBankVersionName() {
        return bankVersionName;
    }

    public void setBankVersionName(String bankVersionName) {
        this.bankVersionName = bankVersionName;
    }

    public List<BankAccTypes> getBankAccTypes() {
        return bankAccTypes;
    }

    public void setBankAccTypes(List<BankAccTypes> bankAccTypes) {
        this.bankAccTypes = bankAccTypes;
    }
}
