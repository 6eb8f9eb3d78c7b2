package kd.tmc.fbp.common.compare.data;

/**
 * Treasury base library stand-in: one rule of a rule group: how a source property compares with a
 * target property. extraVal is the day limit of DATE_DIFF and the direction of STR_MATCH (1 source
 * contains target, -1 target contains source, otherwise either); nullMatch lets two empty values
 * match.
 */
public class CompareRule {
    private Symbol symbol;
    private String propNameSrc;
    private String propNameTgt;
    private int extraVal;
    private boolean nullMatch;

    /** How the two values compare. */
    public enum Symbol {
        EQUALS,
        STR_MATCH,
        DATE_DIFF
    }

    public Symbol getSymbol() {
        return symbol;
    }

    public void setSymbol(Symbol symbol) {
        this.symbol = symbol;
    }

    public String getPropNameSrc() {
        return propNameSrc;
    }

    public void setPropNameSrc(String propNameSrc) {
        this.propNameSrc = propNameSrc;
    }

    public String getPropNameTgt() {
        return propNameTgt;
    }

    public void setPropNameTgt(String propNameTgt) {
        this.propNameTgt = propNameTgt;
    }

    public int getExtraVal() {
        return extraVal;
    }

    public void setExtraVal(int extraVal) {
        this.extraVal = extraVal;
    }

    public boolean isNullMatch() {
        return nullMatch;
    }

    public void setNullMatch(boolean nullMatch) {
        this.nullMatch = nullMatch;
    }
}
