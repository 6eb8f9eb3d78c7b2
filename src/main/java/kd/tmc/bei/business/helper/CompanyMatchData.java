/*
 * Mutable holder for one company's smart-matching data: the applicable rule rows, that company's
 * transaction details, the candidate business bills, the field sets to query for each side, and
 * the property maps used to evaluate condition formulas. Every field starts as null and is filled
 * only through setters. The class does no copying or validation, so each getter returns exactly
 * the object that was set, and callers share it.
 */
package kd.tmc.bei.business.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 单个公司参与智能匹配的数据：匹配规则、交易明细、业务单据及其查询字段
 */
public class CompanyMatchData {

    /** 业务单据实体标识 */
    private String bizName;
    /** 公司组织id */
    private Object companyId;
    /** 适用于该公司的智能匹配规则行 */
    private DynamicObjectCollection smartmatchDCs;
    /** 交易明细查询字段 */
    private Set<String> detailFields;
    /** 业务单据查询字段 */
    private Set<String> bizFields;
    /** 该公司的交易明细 */
    private List<DynamicObject> transdetails;
    /** 交易明细条件公式可用的属性 */
    private Map<String, DynamicProperty> transFilterProperties;
    /** 参与匹配的业务单据 */
    private List<DynamicObject> bizBillDCs;
    /** 业务单据条件公式可用的属性 */
    private Map<String, DynamicProperty> bizFilterProperties;

    public String getBizName() {
        return bizName;
    }

    public void setBizName(String bizName) {
        this.bizName = bizName;
    }

    public Object getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Object companyId) {
        this.companyId = companyId;
    }

    /**
     * Returns the collection as stored, so changes to it are visible to every holder of this
     * object.
     */
    public DynamicObjectCollection getSmartmatchDCs() {
        return smartmatchDCs;
    }

    public void setSmartmatchDCs(DynamicObjectCollection smartmatchDCs) {
        this.smartmatchDCs = smartmatchDCs;
    }

    /**
     * The field sets are returned as stored, so callers can add query fields to them in place
     * before querying.
     */
    public Set<String> getDetailFields() {
        return detailFields;
    }

    public void setDetailFields(Set<String> detailFields) {
        this.detailFields = detailFields;
    }

    public Set<String> getBizFields() {
        return bizFields;
    }

    public void setBizFields(Set<String> bizFields) {
        this.bizFields = bizFields;
    }

    /**
     * Null until set; an empty list and null are not told apart here.
     */
    public List<DynamicObject> getTransdetails() {
        return transdetails;
    }

    public void setTransdetails(List<DynamicObject> transdetails) {
        this.transdetails = transdetails;
    }

    public Map<String, DynamicProperty> getTransFilterProperties() {
        return transFilterProperties;
    }

    public void setTransFilterProperties(Map<String, DynamicProperty> transFilterProperties) {
        this.transFilterProperties = transFilterProperties;
    }

    public List<DynamicObject> getBizBillDCs() {
        return bizBillDCs;
    }

    /**
     * Stored as given, with no copy, so later changes to the caller's list show through the
     * getter.
     */
    public void setBizBillDCs(List<DynamicObject> bizBillDCs) {
        this.bizBillDCs = bizBillDCs;
    }

    public Map<String, DynamicProperty> getBizFilterProperties() {
        return bizFilterProperties;
    }

    public void setBizFilterProperties(Map<String, DynamicProperty> bizFilterProperties) {
        this.bizFilterProperties = bizFilterProperties;
    }
}
