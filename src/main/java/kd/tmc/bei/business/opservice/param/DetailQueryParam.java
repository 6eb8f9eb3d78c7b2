/*
 * Carries the inputs of a transaction detail query: a currency, a date range, account ids and
 * flags. The five-argument constructor sets everything except downloadFromBank and isSchedule,
 * which stay false until their setters are called. TransDetailOnlineQueryService passes today for
 * both dates and false for isAsyncTask.
 */
package kd.tmc.bei.business.opservice.param;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 请求参数对象
 */
public class DetailQueryParam{

    private DynamicObject curr;
    private Date beginDate;
    private Date endDate;
    /**
     * Ids of the accounts whose details are queried, taken from the accounts' primary keys.
     */
    private List<Long> idList;
    private boolean isAsyncTask;

    // 方便校验是否直接从银行获取
    private boolean downloadFromBank;

    // 定时任务标识字段
    private boolean isSchedule;

    /**
     * Leaves every reference field null and every flag false, so callers must fill the object
     * through the setters.
     */
    public DetailQueryParam(){

    }

    public DetailQueryParam(DynamicObject curr, Date beginDate, Date endDate, List<Long> idList, boolean isAsyncTask) {
        this.curr = curr;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.idList = idList;
        this.isAsyncTask = isAsyncTask;
    }

    public DynamicObject getCurr() {
        return curr;
    }

    public void setCurr(DynamicObject curr) {
        this.curr = curr;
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

    public void setIdList(List<Long> idList) {
        this.idList = idList;
    }

    public boolean isAsyncTask() {
        return isAsyncTask;
    }

    /**
     * The bean property is named asyncTask even though the field is isAsyncTask; setSchedule
     * follows the same pattern.
     */
    public void setAsyncTask(boolean asyncTask) {
        isAsyncTask = asyncTask;
    }

    public boolean isDownloadFromBank() {
        return downloadFromBank;
    }

    public void setDownloadFromBank(boolean downloadFromBank) {
        this.downloadFromBank = downloadFromBank;
    }

    public boolean isSchedule() {
        return isSchedule;
    }

    public void setSchedule(boolean schedule) {
        isSchedule = schedule;
    }

}
