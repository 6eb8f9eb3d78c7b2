/*
 * Scheduled job base that selects bank accounts in normal status, optionally narrowed to a
 * comma-separated list of account numbers from the task parameters, and runs a platform operation
 * for them. isTaskByAccount picks the path. The by-account path runs getOperationKey on the
 * matching am_acctbank_schedule records, with schedule parameters passed as option variables. The
 * other path loads the subclass entity's records linked to those accounts, takes a mutex per
 * record, runs the operation on the locked ones and releases the locks afterwards. Both paths log
 * the result through buildLog.
 */
package kd.tmc.bei.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 存款账户任务调度抽象类<br>
 */
public abstract class BeiAccountTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(BeiAccountTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        logger.info("执行调度任务类");
        QFilter filter = getAccountQFilter();
        String schedule_cycle= null;
        Object beforeday = null;
        Object beforeMonth = null;
        String downloadDay = "";
        if (paramMap != null && !paramMap.isEmpty()) {
            Object bankaccountnumber = paramMap.get("bankaccountnumber");
            logger.info("参数 bankaccountnumber" + bankaccountnumber);
            if (EmptyUtil.isNoEmpty(bankaccountnumber)) {
                // A value such as "6222,6223" becomes two numbers for the in condition; split does
                // not trim, so spaces around commas stay part of a number.
                String[] number = bankaccountnumber.toString().split(",");
                filter.and(new QFilter("bankaccountnumber", "in", number));
            }
            Object day = paramMap.get("day");
            if(EmptyUtil.isNoEmpty(day)){
                beforeday = day;
            }
            // When schedule_cycle is absent it stays null and is still passed on as null in the
            // option.
            schedule_cycle = paramMap.get("schedule_cycle") == null ? null : paramMap.get("schedule_cycle").toString();
            logger.info("参数 schedule_cycle" + schedule_cycle);
            Object month = paramMap.get("month");
            if(EmptyUtil.isNoEmpty(month)){
                beforeMonth = month;
            }
            // download_day is forwarded only when it is non-empty text.
            String dDay = paramMap.get("download_day") == null ? "" : paramMap.get("download_day").toString();
            if(StringUtils.isNotEmpty(dDay)){
                downloadDay = dDay;
            }
        }
        if (isTaskByAccount()) {
            DynamicObject[] accountBanks = BusinessDataServiceHelper
                    .load("am_acctbank_schedule", "id", new QFilter[] { filter.and(getQfilter()) });
            // No matching schedule record ends the run without calling the operation.
            if (accountBanks.length == 0) {
                return;
            }
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("schedule_cycle",schedule_cycle);
            if(beforeday != null){
                operateOption.setVariableValue("day",beforeday.toString());
            }
            //这个目前只应用于电子对账单
            if("downelecstatement".equals(getOperationKey())){
                // For the electronic statement operation, month falls back to "1" when the
                // parameter is missing.
                operateOption.setVariableValue("month",beforeMonth != null ? beforeMonth.toString() : "1");
            }
            if(StringUtils.isNotEmpty(downloadDay)){
                operateOption.setVariableValue("download_day",downloadDay);
            }
            operateOption.setVariableValue("scheduling_plan_flag",null);
            logger.info("银行账户调度参数1"+schedule_cycle);
            logger.info("银行账户调度参数2"+getOperationKey());
            logger.info("银行账户调度参数3"+ Arrays.asList(kd.tmc.fbp.common.util.StringUtils.getPks(accountBanks)));
            logger.info("银行账户调度参数downloadDay:{}",downloadDay);
            OperationResult result = null;
            try {
                result = TmcOperateServiceHelper.execOperate(getOperationKey(), "am_acctbank_schedule", kd.tmc.fbp.common.util.StringUtils.getPks(accountBanks),
                        operateOption);
                this.buildLog(result);
            } catch (Exception e) {
                // The text is loaded for the current language, so the comparison below matches
                // only a message thrown in that same language, after trimming.
                String noMatchMessage = ResManager.loadKDString("暂无未匹配电子回单。", "BeiAccountTask_0", "tmc-bei-business", new Object[0]);
                logger.error("执行调度任务类的错误信息：", e);
                // Only the localized "no unmatched receipts" message is swallowed as a normal
                // outcome; any other exception, one without a message too, is rethrown.
                if (e.getMessage() == null || !noMatchMessage.equals(e.getMessage().trim())) {
                    throw e;
                }
            }
        } else {
            // Non-account path: the account filter selects bank accounts only, and getQfilter is
            // applied later to the entity records instead.
            DynamicObject[] accountbanks = BusinessDataServiceHelper.load("bd_accountbanks", "id", new QFilter[]{filter});
            if (accountbanks.length == 0){
                return;
            }
            List<Object> accountPks = new ArrayList<>(accountbanks.length);
            for (DynamicObject accountbank : accountbanks){
                accountPks.add(accountbank.getPkValue());
            }
            // Picks records of the subclass entity whose getAccountKey field ("accountbank" by
            // default) points to one of the selected accounts.
            DynamicObject[] data = BusinessDataServiceHelper.load(this.getEntityNumber(), "id", new QFilter[]{(new QFilter(this.getAccountKey(), "in", accountPks)).and(this.getQfilter())});
            if (data.length == 0)
                return;
            logger.info("同步状态参数1"+data.length);
            logger.info("同步状态参数2"+getOperationKey());
            logger.info("同步状态参数3"+getEntityNumber());
            List<OperateErrorInfo> errors = new ArrayList<>();
            List<String> idList = Arrays.stream(data).map(DataEntityBase::getPkValue).map(String::valueOf).collect(Collectors.toList());
            // Each record id is requested as a lock named by the entity and the operation key plus
            // "_mutex"; requestIds holds the granted ids, and errors is passed in to collect
            // entries that are merged into the result later.
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, this.getEntityNumber(), this.getOperationKey() + "_mutex");
            List<String> requestIds = MutexServiceHelper.getRequestResultList(data, errors, request);
            try {
                OperationResult result;
                if (requestIds.size() > 0) {
                    // The string ids are turned back into Long for the operation, so a non-numeric
                    // key would throw NumberFormatException.
                    Object[] longIds = requestIds.stream().map(Long::valueOf).toArray();
                    result = TmcOperateServiceHelper.execOperate(this.getOperationKey(), this.getEntityNumber(), longIds, OperateOption.create());
                } else {
                    // With no lock granted, an empty result still receives the collected errors so
                    // they reach the log.
                    result = new OperationResult();
                }

                for (OperateErrorInfo error : errors) {
                    result.addErrorInfo(error);
                }

                this.buildLog(result);
            } finally {
                // Only granted locks are released, and in finally, so they are freed even when the
                // operation throws.
                if (requestIds.size() > 0) {
                    MutexServiceHelper.batchRelease(requestIds, this.getEntityNumber(), this.getOperationKey() + "_mutex");
                }

            }
        }

    }

    /**
     * Field on the subclass entity that links its records to bank accounts; read only on the
     * non-account path and open to override.
     */
    public String getAccountKey() {
        return "accountbank";
    }

    /**
     * true selects the schedule-record path, false the mutex-guarded entity-record path.
     */
    protected abstract boolean isTaskByAccount();

    /**
     * Only writes to the log; the result is not changed or checked.
     */
    private void buildLog(OperationResult result) {
        logger.info("操作名称"+ getOperationKey());
        logger.info("成功条数"+ result.getSuccessPkIds().size());
        logger.info("校验信息"+ result.getValidateResult().getMessage());
        logger.info("总信息"+ result.getMessage());
        logger.info("总信息"+ result.getSponsor());
    }

    /**
     * Base account condition shared by both paths; subclasses may override it.
     */
    protected QFilter getAccountQFilter() {
        return new QFilter("acctstatus", "=", "normal");
    }

    /**
     * On the by-account path this narrows am_acctbank_schedule records, otherwise the records of
     * getEntityNumber.
     */
    protected abstract QFilter getQfilter();

    protected abstract String getOperationKey();

    /**
     * Read only on the non-account path.
     */
    protected abstract String getEntityNumber();
}
