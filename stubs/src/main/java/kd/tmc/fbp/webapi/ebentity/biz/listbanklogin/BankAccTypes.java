package kd.tmc.fbp.webapi.ebentity.biz.listbanklogin;

/** Treasury base library stand-in: an account type a bank login offers. */
public class BankAccTypes {
    private String type;
    private String typeName;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}
