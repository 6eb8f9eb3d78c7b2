/*
 * Serializable holder for one balance query. The currency and account id list are fixed at
 * construction, while the date range can be changed afterwards through the setters.
 */
package kd.tmc.bei.business.opservice.param;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 余额查询参数：币别（为空时查询账户的全部币别）、日期范围及银行账户id列表
 */
public class BalanceQueryParam implements Serializable {

    private DynamicObject curr;
    private Date beginDate;
    private Date endDate;
    /**
     * The list is stored as the passed reference, so later changes made by the caller show through
     * getIdList.
     */
    private List<Long> idList;

    public BalanceQueryParam(DynamicObject curr, Date beginDate, Date endDate, List<Long> idList) {
        this.curr = curr;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.idList = idList;
    }

    public DynamicObject getCurr() {
        return curr;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public List<Long> getIdList() {
        return idList;
    }
}
