package kd.bos.entity.property;

/** Host platform stand-in: a reference to an organisation (bos_org). */
public class OrgProp extends BasedataProp {
    public OrgProp(String name) {
        super(name, "bos_org");
    }
}
