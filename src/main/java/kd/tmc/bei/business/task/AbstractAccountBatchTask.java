/*
 * Scheduled task base that runs one operation over business records tied to bank accounts. It
 * first selects account ids from bd_accountbanks, then queries the subclass's entity for records
 * whose account field is one of those ids. Records are processed in fixed-size batches, and each
 * batch takes a mutex on its ids before the operation runs. Subclasses supply the entity number
 * and operation key, and may override the account filter, the extra entity filter, the account
 * field and the batch size. Each batch's mutex is released in a finally block, so a failure in one
 * batch does not leave its ids locked.
 */
package kd.tmc.bei.business.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * <p> 根据账户 数量触发数据操作任务
 */
public abstract class AbstractAccountBatchTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(AbstractAccountBatchTask.class);

    /**
     * 执行任务
     *
     * @param requestContext 请求上下文
     * @param map 定时任务的请求参数，包含任务参数和自定义参数
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // Only account ids are read; no matching account means the task does nothing.
        DynamicObjectCollection accountbanks = QueryServiceHelper.query("bd_accountbanks", "id", new QFilter[]{getAccountQfilter(map)});
        if (accountbanks.size() == 0) {
            return;
        }
        // Collecting into a Set removes duplicate account ids before they go into the "in" filter.
        Set<Object> accountPks = accountbanks.stream().map(t -> t.get("id")).collect(Collectors.toSet());
        List<QFilter> entityFilters = new ArrayList<>(4);
        // The account field is read from getAccountKey(), so a subclass whose entity uses another
        // field name can redirect this filter.
        entityFilters.add(new QFilter(getAccountKey(), "in", accountPks));
        // 尝试获取业务实体筛选条件
        QFilter enFilter = getEntityQfilter(map);
        if (Objects.nonNull(enFilter)) {
            entityFilters.add(enFilter);
        }
        // The optional entity filter is combined with the account filter by passing both in one
        // array.
        DynamicObjectCollection data = QueryServiceHelper.query(getEntityNumber(), "id", entityFilters.toArray(new QFilter[0]));
        if (data.size() == 0) {
            return ;
        }

        logger.info("同步状态参数1"+data.size());
        logger.info("同步状态参数2"+getOperationKey());
        logger.info("同步状态参数3"+getEntityNumber());

        List<DynamicObject> dataList = new ArrayList<>(data);
        // Lists.partition splits the records into consecutive batches: for example, 450 records
        // with the default size of 200 give batches of 200, 200 and 50.
        List<List<DynamicObject>> dataParts = Lists.partition(dataList, getProcessBatch());
        for (List<DynamicObject> dataPartList : dataParts) {
            DynamicObject[] dataPart = dataPartList.toArray(new DynamicObject[0]);
            List<String> idList = Arrays.stream(dataPart).map(e -> e.get("id")).map(String::valueOf).collect(Collectors.toList());
            // The mutex name is the operation key plus "_mutex", so different operations on the
            // same entity lock independently.
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, getEntityNumber(), getOperationKey() + "_mutex");
            // Errors for ids not locked are added to this batch's own list, so each batch's
            // result carries only its own lock errors.
            List<OperateErrorInfo> errors = new ArrayList<>();
            List<String> requestIds = MutexServiceHelper.getRequestResultList(dataPart, errors, request);

            OperationResult result;
            try {
                if (requestIds.size() > 0) {
                    // Granted ids come back as strings and are converted to Long before the
                    // operation runs; a non-numeric id would throw NumberFormatException here.
                    Object[] longIds = requestIds.stream().map(Long::valueOf).toArray();
                    result = TmcOperateServiceHelper
                            .execOperateWithoutThrow(getOperationKey(), getEntityNumber(), longIds, OperateOption.create());
                } else {
                    // When no id in the batch was granted, an empty result is used so that the
                    // lock errors can still be attached and logged.
                    result = new OperationResult();
                }
                for (OperateErrorInfo error : errors) {
                    result.addErrorInfo(error);
                }
                buildLog(result);

            } finally {
                // Only granted ids are released, and the release runs even if the operation or
                // logging throws.
                if (requestIds.size() > 0) {
                    MutexServiceHelper.batchRelease(requestIds, getEntityNumber(), getOperationKey() + "_mutex");
                }
            }
        }

    }

    /**
     * Writes the batch outcome to the log only; nothing is returned, and the task does not stop on
     * failures.
     */
    private void buildLog(OperationResult result) {
        logger.info("操作名称" + getOperationKey());
        logger.info("成功条数" + result.getSuccessPkIds().size());
        logger.info("校验信息" + result.getValidateResult().getMessage());
        logger.info("总信息" + result.getMessage());
        logger.info("总信息" + result.getSponsor());
    }

    // 默认筛选正常状态的账户
    protected QFilter getAccountQfilter(Map<String, Object> param) {
        // Default account filter: only accounts whose acctstatus is "normal" are selected.
        return new QFilter("acctstatus", "=", "normal");
    }

    /**
     * Returning null means no extra condition on the business entity.
     */
    protected QFilter getEntityQfilter(Map<String, Object> param) {
        return null;
    }

    /**
     * 获取业务实体
     *
     * @return 返回注册的业务实体。
     */
    protected abstract String getEntityNumber();

    protected abstract String getOperationKey();

    /**
     * 获取账户字段名称
     *
     * @return 返回账户字段名称。
     */

    public String getAccountKey() {
        // Default field on the business entity that holds the bank account id.
        return "accountbank";
    }

    /**
     * 获取批处理参数
     *
     * @return 返回每批次的数量。
     */
    protected int getProcessBatch() {
        // Records per batch; Guava's Lists.partition rejects a size of zero or less with
        // IllegalArgumentException.
        return 200;
    }
}
