/*
 * Records bank-query tasks and query requests, and settles clashes between a new request and
 * earlier ones. saveQueryTaskInfo saves a task row at once, while buildQueryRequestRecord only
 * builds an unsaved request that points at that task by id. checkOldQueryRequestRecord then
 * compares the built request with earlier requests. Stale ones are marked failed and returned, and
 * a still-live one marks the new request failed instead, so the caller holds both outcomes.
 */
package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.bei.common.enums.QueryRequestStatusEnum;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;

public class QueryRequestRecordHelper {



    // 保存execute task方法 ，系统任务单
    public static void saveQueryTaskInfo(long taskId, String queryType, String executeWay){
        // The caller's taskId becomes both the primary key and the bill number, and the record is
        // saved right away rather than returned.
        DynamicObject taskRecord = BusinessDataServiceHelper.newDynamicObject("bei_querytask");
        taskRecord.set("id",taskId);
        taskRecord.set("number",taskId);
        taskRecord.set("querytype",queryType);
        taskRecord.set("executeway",executeWay);
        taskRecord.set("creator", RequestContext.get().getCurrUserId());
        taskRecord.set("createtime", new Date());
        taskRecord.set("traceid", RequestContext.get().getTraceId());
        taskRecord.set("enable", BaseEnableEnum.ENABLE.getValue());
        taskRecord.set("status", BillStatusEnum.SAVE.getValue());

        SaveServiceHelper.save(new DynamicObject[]{taskRecord});
    }


    public static DynamicObject buildQueryRequestRecord(List<DynamicObject> accountList, DynamicObject currency,
                                                                  Date beginDate, Date endDate, long taskId) {
        DynamicObject queryRequestRecord = BusinessDataServiceHelper.newDynamicObject("bei_queryrequest");
        // This createtime is the point against which checkOldQueryRequestRecord measures each old
        // request's age, so the check relies on it being set here.
        Date creatTime = new Date();
        // One id from DB.genLongId fills both id and requestid; the record itself is not saved
        // here.
        long requestId = DB.genLongId("t_bei_queryrequest");
        DynamicObjectCollection accounts = TmcDataServiceHelper.generateMultiPropValue(queryRequestRecord,
                "accountbank", accountList.toArray(new DynamicObject[0]));
        queryRequestRecord.set("accountbank", accounts);
        // 1. 过滤条件
        queryRequestRecord.set("begindate", beginDate);
        queryRequestRecord.set("enddate", endDate);

        queryRequestRecord.set("currency", currency);

        queryRequestRecord.set("id", requestId);
        queryRequestRecord.set("requestid", requestId);

        queryRequestRecord.set("task", taskId);

        // A new request starts as not started; checkOldQueryRequestRecord may later switch it to
        // failed.
        queryRequestRecord.set("status", QueryRequestStatusEnum.NOSTART.getValue());
        // 2. 默认字段
        queryRequestRecord.set("creator", RequestContext.get().getCurrUserId());
        queryRequestRecord.set("createtime", creatTime);
        queryRequestRecord.set("billstatus", BillStatusEnum.SAVE.getValue());
        return queryRequestRecord;
    }

    /**
     * 用于判断要保存的查询请求是否已经存在历史请求。
     * @param queryRequestRecord 待保存请求记录
     * @param containsOldRequests 已存在请求记录
     */
    public static List<DynamicObject> checkOldQueryRequestRecord(DynamicObject queryRequestRecord,
                                                                 List<DynamicObject> containsOldRequests) {
        List<DynamicObject> oldQueryRequestRecords = new ArrayList<>(10);
        for (DynamicObject oldRequest : containsOldRequests) {
            String status = oldRequest.getString("status");
            // Age of the old request in minutes, measured up to the new one's createtime; an old
            // request created 45 minutes earlier gives 45, which exceeds the fixed 30-minute limit
            // for not-started requests.
            int diffMinute =
                    DateUtils.getDiffMinute(oldRequest.getDate("createtime"), queryRequestRecord.getDate("createtime"));
            // The querying timeout is the BEI app parameter bei013 at the root org, and it is read
            // again on every pass of the loop.
            int queryingTimeout = TmcParameterHelper.getAppIntParameter(TmcAppEnum.BEI.getId(),
                    OrgUnitServiceHelper.getRootOrgId(), "bei013");
            // A not-started request older than 30 minutes, or a querying one older than the bei013
            // timeout, is stale; every other case, including any other status, goes to the else
            // branch.
            if ((diffMinute > 30 && QueryRequestStatusEnum.NOSTART.getValue().equals(status))
                    || diffMinute >queryingTimeout && QueryRequestStatusEnum.QUERYING.getValue().equals(status)){
                // The stale request is failed, and its message names its former status and the new
                // request's requestid as the retry.
                oldRequest.set("status", QueryRequestStatusEnum.FAILED.getValue());
                oldRequest.set("exception", String.format(ResManager.loadKDString("查询超时，超时前状态为【%1$s】,重试请求ID:%2$s。", "QueryRequestRecordHelper_0", "tmc-bei-business"  , new Object[0])  , QueryRequestStatusEnum.getByValue(status).getName() , queryRequestRecord.getLong("requestid")));
                oldQueryRequestRecords.add(oldRequest);
            }else {
                // A live old request blocks the new one. If several are live, each pass overwrites
                // the exception, so it names the last one in list order.
                queryRequestRecord.set("status", QueryRequestStatusEnum.FAILED.getValue());
                queryRequestRecord.set("exception", String.format( ResManager.loadKDString("已存在%1$s的请求ID:%2$s,请稍后再试。", "QueryRequestRecordHelper_1", "tmc-bei-business"  , new Object[0]), QueryRequestStatusEnum.getByValue(status).getName(), oldRequest.getLong("id")));
            }

        }
        // Only stale old requests are returned; any failure of the new request stays on the object
        // that was passed in.
        return oldQueryRequestRecords;
    }
}
