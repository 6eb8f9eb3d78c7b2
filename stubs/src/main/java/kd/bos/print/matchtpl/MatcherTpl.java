package kd.bos.print.matchtpl;

/** Host platform stand-in: a print template that matches a record. */
public class MatcherTpl {
    private final String tplId;

    public MatcherTpl(String tplId) {
        this.tplId = tplId;
    }

    public String getTplId() {
        return tplId;
    }
}
