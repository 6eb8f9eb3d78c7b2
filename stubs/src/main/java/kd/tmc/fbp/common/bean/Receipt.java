package kd.tmc.fbp.common.bean;

/** Treasury base library stand-in: the structured data of an electronic receipt file (see OFDReceiptUtils). */
public class Receipt {
    private String validcode;

    public String getValidcode() {
        return validcode;
    }

    public void setValidcode(String validcode) {
        this.validcode = validcode;
    }
}
