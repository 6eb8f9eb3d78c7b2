package kd.tmc.fbp.webapi.ebentity.biz.listbanklogin;

/**
 * Treasury base library stand-in: body of the gateway's login list request: the keyword naming
 * the bank (its category name, or the institution's name).
 */
public class ListBankLoginRequestBody {
    private String keyword;

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
