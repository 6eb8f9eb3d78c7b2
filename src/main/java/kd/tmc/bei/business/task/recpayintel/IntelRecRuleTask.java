/*
 * Scheduled task that starts rule matching for receipt flow details that still need processing. It
 * selects pending bei_intelrec details from the last three months that have a non-zero credit
 * amount and a blank claim notice number. It passes their ids to the workbench service with the
 * "rule" mode.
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

/**
 * @Description: 规则匹配任务
 */
public class IntelRecRuleTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(IntelRecRuleTask.class);

    /**
     * The scheduler's parameter map is not read; each filter is fixed in code.
     */
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("IntelRecRuleTask execute start");

        // 只匹配3个月内的数据
        Date last3Month = DateUtils.getLastMonth(DateUtils.getCurrentDate(), 3);

        // 查询未处理的智能流水明细
        QFilter dateFilter = new QFilter("biztime", ">=", last3Month);
        // Only details still marked pending are picked up, so details that are already processed
        // are not matched again.
        QFilter statusFilter = new QFilter("receredtype", "=", ReceredtypeEnum.Pending.getValue());
        QFilter amtFilter = new QFilter("creditamount", "!=", BigDecimal.ZERO);
        // A blank claim notice number, stored as a single space, keeps out details already tied to
        // a claim notice.
        QFilter claimFilter = new QFilter("claimnoticebillno", "=", " ");
        List<Object> detailIds = QueryServiceHelper.queryPrimaryKeys("bei_intelrec",
                new QFilter[]{dateFilter, statusFilter, amtFilter, claimFilter}, null, -1);
        // When no detail qualifies, the workbench service is not called.
        if (EmptyUtil.isNoEmpty(detailIds) && detailIds.size() > 0) {
            // 调用我的流水工作台service执行规则匹配
            OperationResult result = new OperationResult();
            WorkBenchServiceFactory.getWorkBenchService().execute(detailIds.toArray(), "bei_intelrec",
                    result, OperateOption.create(), "", "rule");
        }
    }
}
