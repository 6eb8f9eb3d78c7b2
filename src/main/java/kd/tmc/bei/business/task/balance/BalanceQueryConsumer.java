/*
 * Handles one balance query message. It loads the bei_queryrequest named by the message, saves it
 * as QUERYING, runs the batch balance query, saves SUCCESS or FAILED with the error text, and then
 * acknowledges. The request is saved twice so that its status shows the query as running while the
 * bank call is in progress.
 */
package kd.tmc.bei.business.task.balance;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.opservice.queryinfo.BalanceQueryInfo;
import kd.tmc.bei.business.opservice.result.BalanceResult;
import kd.tmc.bei.common.enums.QueryRequestStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>余额查询消息（tmc / kd.tmc.bei.balance，由 SyncBalanceByMQTask 发送）的消费者：
 * 按消息中的账户、币别和日期批量查询余额，并把结果登记到查询请求（bei_queryrequest）</p>
 */
public class BalanceQueryConsumer implements MessageConsumer {

    private static final Log logger = LogFactory.getLog(BalanceQueryConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        BalanceQueryInfo queryInfo = (BalanceQueryInfo) message;
        DynamicObject request = BusinessDataServiceHelper.loadSingle(queryInfo.getRequestId(), "bei_queryrequest");
        saveStatus(request, QueryRequestStatusEnum.QUERYING, " ");
        String errMsg;
        try {
            // 与 QueryBalanceTask 相同：请求的成败以批量查询的错误信息为准
            BalanceResult result = EBServiceFacadeFactory.getBankService().queryBatchBalance(queryInfo, request);
            errMsg = result.getErrMsg();
        } catch (Exception e) {
            // Any exception becomes the failure text; a null exception message turns into the
            // string "null", which still counts as a failure.
            logger.error("余额查询消息处理失败，请求id：" + queryInfo.getRequestId(), e);
            errMsg = String.valueOf(e.getMessage());
        }
        boolean success = EmptyUtil.isEmpty(errMsg);
        saveStatus(request, success ? QueryRequestStatusEnum.SUCCESS : QueryRequestStatusEnum.FAILED, success ? "" : errMsg);
        // The message is acknowledged after both success and failure, so a failed query is
        // recorded on the request rather than left unacknowledged. Only an exception while loading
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
