/*
 * One context is shared by all threads, starting as user 1 in org 1; set replaces it.
 */
package kd.bos.context;

/** Host platform stand-in: who works now; the launcher sets one user, org and tenant. */
public class RequestContext {
    private static volatile RequestContext current = new RequestContext();
    private long currUserId = 1L;
    private long orgId = 1L;
    private String userName = "host";
    private String tenantId = "host";
    private String accountId = "host";
    private String traceId = "host-trace";

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTraceId() {
        return traceId;
    }
}
