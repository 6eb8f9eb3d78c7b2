package kd.tmc.fbp.webapi.ebentity;

/**
 * Treasury base library stand-in: a gateway request, a header and a body of the business type's
 * own bean. Each typed request names its body type, so its getBody() returns that bean.
 */
public class EBRequest<B> {
    private EBHeader header;
    private B body;

    public EBHeader getHeader() {
        return header;
    }

    public void setHeader(EBHeader header) {
        this.header = header;
    }

    public B getBody() {
        return body;
    }

    public void setBody(B body) {
        this.body = body;
    }
}
