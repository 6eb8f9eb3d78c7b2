/*
 * Finds pending intelligent-pay detail records from the last three months that have a non-zero
 * debit amount and a claim notice bill number equal to a single space. It passes their ids to the
 * workbench service with the "rule" operation key, and only when at least one record matches.
 */
package kd.tmc.bei.business.task.recpayintel;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.service.factory.WorkBenchServiceFactory;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class IntelPayRuleTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(IntelPayRuleTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        logger.info("IntelPayRuleTask execute start");

        // 获取当前日期
        Date currentDate = DateUtils.getCurrentDate();
        // 定时任务过滤上3个月的数据
        Date last3Month = DateUtils.getLastMonth(currentDate, 3);

//          根据日期、收付状态、认领通知单、付款金额过滤明细数据
        QFilter filterDate = new QFilter("biztime", ">=", last3Month);
        QFilter filterStatus = new QFilter("receredtype", "=", ReceredtypeEnum.Pending.getValue());
        // The filter compares against a one-space string, so only records whose field holds
        // exactly that value pass it.
        QFilter filterClaimNoticeBillNo = new QFilter("claimnoticebillno", "=", " ");
        QFilter filterAmt = new QFilter("debitamount", "!=", BigDecimal.ZERO);

        List<Object> detailIds = QueryServiceHelper.queryPrimaryKeys("bei_intelpay",
                new QFilter[]{filterDate,filterStatus,filterAmt,filterClaimNoticeBillNo},null,-1);

        // The service call is skipped when no ids match; the OperationResult passed in is not read
        // afterwards.
        if (EmptyUtil.isNoEmpty(detailIds) && detailIds.size() > 0) {
            OperationResult operationResult = new OperationResult();
            WorkBenchServiceFactory.getWorkBenchService().execute(detailIds.toArray(),"bei_intelpay",operationResult, OperateOption.create(),"","rule");
        }


        logger.info("IntelPayRuleTask execute end");

    }

}
