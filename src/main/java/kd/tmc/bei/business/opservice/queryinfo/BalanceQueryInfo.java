package kd.tmc.bei.business.opservice.queryinfo;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.bei.business.opservice.param.BalanceQueryParam;

/**
 * Carries one balance query's inputs between steps. It is Serializable, so the DynamicObject
 * fields and the BalanceQueryParam must be serializable too, or writing an instance out fails at
 * runtime.
 */
public class BalanceQueryInfo implements Serializable{

    private BalanceQueryParam balanceQueryParam;

    private String billNo;

    private DynamicObject bankAcct;

    /**
     * Account numbers as plain strings, kept separately from the single account object held in
     * bankAcct.
     */
    private List<String> bankAccts;

    private List<String> swiftCode;

    /**
     * Boxed, so null means no organisation was set, unlike requestId, which reads 0 when unset.
     */
    private Long orgId;

    private DynamicObject currency;

    private String bankVersion;

    /**
     * Primitive, so it is 0 until setRequestId is called.
     */
    private long requestId;

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    /**
     * Default constructor
     */
    public BalanceQueryInfo() {
        super();
    }

    /**
     * Constructor
     *
     * @param balanceQueryParam
     */
    public BalanceQueryInfo(BalanceQueryParam balanceQueryParam) {
        super();
        this.balanceQueryParam = balanceQueryParam;
    }

    /**
     * Get the balanceQueryParam.
     *
     * @return - balanceQueryParam
     */
    public BalanceQueryParam getBalanceQueryParam() {
        return balanceQueryParam;
    }

    /**
     * Set the balanceQueryParam.
     *
     * @param balanceQueryParam
     */
    public void setBalanceQueryParam(BalanceQueryParam balanceQueryParam) {
        this.balanceQueryParam = balanceQueryParam;
    }

    /**
     * Get the billNo.
     *
     * @return - billNo
     */
    public String getBillNo() {
        return billNo;
    }

    /**
     * Set the billNo.
     *
     * @param billNo
     */
    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /**
     * Get the bankAcct.
     *
     * @return - bankAcct
     */
    public DynamicObject getBankAcct() {
        return bankAcct;
    }

    /**
     * Set the bankAcct.
     *
     * @param bankAcct
     */
    public void setBankAcct(DynamicObject bankAcct) {
        this.bankAcct = bankAcct;
    }

    /**
     * Get the bankAccts.
     *
     * @return - bankAccts
     */
    public List<String> getBankAccts() {
        return bankAccts;
    }

    /**
     * Set the bankAccts.
     *
     * @param bankAccts
     */
    public void setBankAccts(List<String> bankAccts) {
        this.bankAccts = bankAccts;
    }


    /**
     * Get the orgId.
     *
     * @return - orgId
     */
    public Long getOrgId() {
        return orgId;
    }

    /**
     * Set the orgId.
     *
     * @param orgId
     */
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * Get the currency.
     *
     * @return - currency
     */
    public DynamicObject getCurrency() {
        return currency;
    }

    /**
     * Set the currency.
     *
     * @param currency
     */
    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
    }

    /**
     * Get the bankVersion.
     *
     * @return - bankVersion
     */
    public String getBankVersion() {
        return bankVersion;
    }

    /**
     * Set the bankVersion.
     *
     * @param bankVersion
     */
    public void setBankVersion(String bankVersion) {
        this.bankVersion = bankVersion;
    }

    /**
     * Get the swiftCode.
     *
     * @return - swiftCode
     */
    public List<String> getSwiftCode() {
        return swiftCode;
    }

    /**
     * Set the swiftCode.
     *
     * @param swiftCode
     */
    public void setSwiftCode(List<String> swiftCode) {
        this.swiftCode = swiftCode;
    }
}
