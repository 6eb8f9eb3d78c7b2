package kd.tmc.fbp.common.dao;

/** Treasury base library stand-in: one row of a match rule's plan (JSON of the rule entry): the detail field, the bill field, their relation, its number (days or direction) and whether empty values match. */
public class SmartMatch {
    private String transdetailfields;
    private String bizfields;
    private String relation;
    private String num;
    private String isnullmatch;

    public String getTransdetailfields() {
        return transdetailfields;
    }

    public void setTransdetailfields(String transdetailfields) {
        this.transdetailfields = transdetailfields;
    }

    public String getBizfields() {
        return bizfields;
    }

    public void setBizfields(String bizfields) {
        this.bizfields = bizfields;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getIsnullmatch() {
        return isnullmatch;
    }

    public void setIsnullmatch(String isnullmatch) {
        this.isnullmatch = isnullmatch;
    }
}
