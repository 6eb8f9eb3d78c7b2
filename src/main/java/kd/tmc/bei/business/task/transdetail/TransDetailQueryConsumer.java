/*
 * Handles one transaction detail query message. It loads the bei_queryrequest the message names
 * and saves it as QUERYING. It then downloads details for the message's currency, dates and
 * account ids. Finally it saves SUCCESS or FAILED with the collected errors and acknowledges. The
 * async and schedule flags in the message are passed on to the download.
 */
package kd.tmc.bei.business.task.transdetail;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.ebservice.EBDetailQueryService;
import kd.tmc.bei.business.opservice.param.DetailQueryParam;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.bei.common.enums.QueryRequestStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.DetailQueryInfo;

/**
 * <p>交易明细查询消息（tmc / kd.tmc.bei.detail，由 SyncTransDetailByMQTask 发送）的消费者：
 * 按消息中的账户、币别和日期下载交易明细，并把结果登记到查询请求（bei_queryrequest）</p>
 */
public class TransDetailQueryConsumer implements MessageConsumer {

    private static final Log logger = LogFactory.getLog(TransDetailQueryConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        DetailQueryInfo queryInfo = (DetailQueryInfo) message;
        DynamicObject request = BusinessDataServiceHelper.loadSingle(queryInfo.getRequestId(), "bei_queryrequest");
        saveStatus(request, QueryRequestStatusEnum.QUERYING, " ");
        String errMsg;
        try {
            DetailQueryParam param = new DetailQueryParam(queryInfo.getCurr(), queryInfo.getBeginDate(),
                    queryInfo.getEndDate(), queryInfo.getIdList(), queryInfo.isAsyncTask());
            param.setSchedule(queryInfo.isSchedule());
            List<TransDetailResult> results = new EBDetailQueryService(param).downTransDetails();
            // Each result's non-blank error message is joined with ";". No results or no errors
            // give an empty string and a success, while two failed pages with messages a and b
            // give "a;b".
            errMsg = results.stream().map(TransDetailResult::getErrMsg).filter(EmptyUtil::isNotBlank)
                    .collect(Collectors.joining(";"));
        } catch (Exception e) {
            logger.error("交易明细查询消息处理失败，请求id：" + queryInfo.getRequestId(), e);
            // A null exception message becomes "null", which is non-empty, so the request is
            // marked failed.
            errMsg = String.valueOf(e.getMessage());
        }
        saveStatus(request, errMsg.isEmpty() ? QueryRequestStatusEnum.SUCCESS : QueryRequestStatusEnum.FAILED, errMsg);
        // The message is acknowledged after both success and failure; an exception while loading
        // or saving the request skips the ack.
        acker.ack(messageId);
    }

    private static void saveStatus(DynamicObject request, QueryRequestStatusEnum status, String exception) {
        request.set("status", status.getValue());
        request.set("exception", exception);
        request.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{request});
    }
}
