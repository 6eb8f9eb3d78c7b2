/*
 * Scheduled download of transaction details through the message queue. It registers a query task
 * and builds one bei_queryrequest record per account and currency. Each record is checked against
 * unfinished detail requests for the same account and currency, then new and updated records are
 * saved. Finally it publishes a DetailQueryInfo for every new record left in NOSTART status.
 * TransDetailQueryConsumer loads the request by the id in each message, so the records must be
 * stored before publishing.
 */
package kd.tmc.bei.business.task.transdetail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.helper.QueryRequestRecordHelper;
import kd.tmc.bei.common.enums.ExecuteWayEnum;
import kd.tmc.bei.common.enums.QueryRequestStatusEnum;
import kd.tmc.bei.common.enums.QueryTypeEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.bean.DetailQueryInfo;

/**
 * <p>交易明细下载定时任务（消息队列方式）：按账户、币别登记查询请求，再逐个发送明细查询消息</p>
 */
public class SyncTransDetailByMQTask {

    private static final Log logger = LogFactory.getLog(SyncTransDetailByMQTask.class);

    /**
     * @param params accountid 银行账户id列表，startdate 开始日期，enddate 结束日期
     */
    @SuppressWarnings("unchecked")
    public void execute(Map<String, Object> params) {
        // One task id ties together all records built in this run; it is registered first and
        // passed into every record.
        long taskId = DB.genLongId("t_bei_querytask");
        logger.info("当前任务id：" + taskId);
        QueryRequestRecordHelper.saveQueryTaskInfo(taskId, QueryTypeEnum.DETAIL.getValue(), ExecuteWayEnum.SCHEDULE.getValue());
        // The accountid list must be present because it is turned into an array; only accounts
        // returned by the cache load get records.
        List<Long> accountIds = (List<Long>) params.get("accountid");
        Date beginDate = (Date) params.get("startdate");
        Date endDate = (Date) params.get("enddate");
        Map<Object, DynamicObject> accountBanks = BusinessDataServiceHelper.loadFromCache(accountIds.toArray(),
                MetadataServiceHelper.getDataEntityType("bd_accountbanks"));

        // 这些账户下未开始或查询中的明细查询请求
        QFilter qFilter = new QFilter("accountbank.fbasedataid.id", "in", accountBanks.keySet())
                .and("task.querytype", "=", QueryTypeEnum.DETAIL.getValue())
                .and("status", "in", Arrays.asList(QueryRequestStatusEnum.NOSTART.getValue(), QueryRequestStatusEnum.QUERYING.getValue()));
        // Loaded once, then filtered in memory for every account and currency pair below.
        DynamicObject[] oldRequests = TmcDataServiceHelper.load("bei_queryrequest", "id,accountbank,currency,status,createtime,exception,modifytime,begindate", qFilter.toArray());

        List<DynamicObject> newRecords = new ArrayList<>(accountBanks.size());
        List<DynamicObject> oldRecords = new ArrayList<>(10);
        Map<Long, DetailQueryInfo> needPublish = new HashMap<>(16);
        // For example, two accounts with CNY and USD each give four records and at most four
        // messages.
        for (DynamicObject accountBank : accountBanks.values()) {
            Long accountId = accountBank.getLong("id");
            for (DynamicObject currencyRow : accountBank.getDynamicObjectCollection("currency")) {
                DynamicObject currency = currencyRow.getDynamicObject("fbasedataid");
                // 同币别且包含本账户的请求视为重复请求
                List<DynamicObject> containsOldRequests = Arrays.stream(oldRequests).filter(oldRequest ->
                        currency.getPkValue().equals(oldRequest.getDynamicObject("currency").getPkValue())
                                && oldRequest.getDynamicObjectCollection("accountbank").stream().anyMatch(b -> accountId.equals(b.getLong("fbasedataid.id"))))
                        .collect(Collectors.toList());
                DynamicObject record = QueryRequestRecordHelper.buildQueryRequestRecord(Collections.singletonList(accountBank),
                        currency, beginDate, endDate, taskId);
                // Old requests returned here are collected for update. The new record's status is
                // read only after this call, so the duplicate check runs first.
                oldRecords.addAll(QueryRequestRecordHelper.checkOldQueryRequestRecord(record, containsOldRequests));
                newRecords.add(record);
                // Records not in NOSTART are saved but never published.
                if (!QueryRequestStatusEnum.NOSTART.getValue().equals(record.getString("status"))) {
                    continue;
                }
                // The message carries this request id, which the consumer uses to load the record;
                // keying the map by it keeps one message per request.
                long requestId = record.getLong("requestid");
                DetailQueryInfo queryInfo = new DetailQueryInfo();
                queryInfo.setIdList(Collections.singletonList(accountId));
                queryInfo.setBankAcct(accountBank);
                queryInfo.setCurr(currency);
                queryInfo.setBeginDate(beginDate);
                queryInfo.setEndDate(endDate);
                queryInfo.setOrgId(TmcAccountHelper.getCreateOrgByBankAcct(accountBank));
                queryInfo.setAsyncTask(true);
                queryInfo.setSchedule(true);
                queryInfo.setRequestId(requestId);
                needPublish.put(requestId, queryInfo);
            }
        }
        // 请求记录先独立提交，消费者收到消息时即可查到
        try (TXHandle handle = TX.requiresNew()) {
            // If saving throws, execute exits before the publisher is created, so no message is
            // sent for unsaved records.
            SaveServiceHelper.save(newRecords.toArray(new DynamicObject[0]));
            SaveServiceHelper.update(oldRecords.toArray(new DynamicObject[0]));
        }
        MessagePublisher pub = MQFactory.get().createSimplePublisher("tmc", "kd.tmc.bei.detail");
        try {
            // HashMap iteration order is not the order the records were built, so messages may go
            // out in any order.
            for (Map.Entry<Long, DetailQueryInfo> query : needPublish.entrySet()) {
                try {
                    logger.info("------QueryDetail MQ Message " + query.getKey() + " Send------");
                    pub.publish(query.getValue());
                } catch (Exception e) {
                    logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
                    logger.info("------QueryDetail MQ Message " + query.getKey() + " Send Err------");
                }
            }
        } finally {
            // Closed in finally so the publisher is released even when the loop ends with an
            // exception.
            pub.close();
        }
    }
}
