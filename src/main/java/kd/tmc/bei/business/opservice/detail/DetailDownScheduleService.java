/*
 * Downloads bank transaction details for the selected bank accounts over a date window taken from
 * the schedule cycle. A root-organization application parameter chooses between two paths: handing
 * the account ids to a message-queue task, or downloading synchronously and reporting per-account
 * errors. Any exception is caught and turned into one error entry per account carrying the stack
 * trace. The operation therefore reports failure through its result instead of throwing.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.bei.business.task.transdetail.SyncTransDetailByMQTask;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 银行交易明细--下载交易明细（根据定时调度周期选择单据操作）
 */
public class DetailDownScheduleService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(DetailDownScheduleService.class);

    @Override
    public List<String> getSelector() {
        //自动下载(锁定最近几天)
        List<String> lst = new ArrayList<>(6);
        // Fields loaded on each account record; the synchronous path passes these records as they
        // are to the download helper.
        lst.add("issetbankinterface");
        lst.add("bankaccountnumber");
        lst.add("company");
        lst.add("currency.fbasedataid.id");
        lst.add("defaultcurrency");
        lst.add("createorg");
        return lst;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        try {
            //获取调度参数【前几天】
            String cycle = operationVariable.get("schedule_cycle");
            //当前日期
            Date startdate = DateUtils.getCurrentDate();
            // Without a cycle, both ends of the window stay at the current date.
            Date enddate = DateUtils.getCurrentDate();
            // With a cycle, the end date is moved by getLastDay with 1 and the start date with the
            // cycle count. A non-numeric cycle makes parseInt throw, which the catch below reports
            // as an error for every account.
            if (StringUtils.isNotEmpty(cycle)) {
                //截止日期
                enddate = DateUtils.getLastDay(enddate, 1);
                //起始日期
                startdate = DateUtils.getLastDay(startdate, Integer.parseInt(cycle));
            }
            //是否执行异步请求
            boolean isByMQQueryData = TmcParameterHelper.getAppBoolParameter(TmcAppEnum.BEI.getId(),
                    OrgUnitServiceHelper.getRootOrgId(), "bei012");
            if (isByMQQueryData) {
                //异步请求
                Map<String, Object> param = new HashMap<>(8);
                // Only primary keys and the date range go to the task. This path never sets
                // operationResult, so nothing here reports success or failure for it.
                param.put("accountid", Arrays.stream(dataEntities).map(d -> (Long) d.getPkValue())
                        .collect(Collectors.toList()));
                param.put("startdate", startdate);
                param.put("enddate", enddate);
                //现金管理明细下载
                SyncTransDetailByMQTask mqTask = new SyncTransDetailByMQTask();
                mqTask.execute(param);
            } else {
                //同步请求
                List<DynamicObject> accountBanks = Arrays.stream(dataEntities).collect(Collectors.toList());
                List<OperateErrorInfo> operateErrorInfos =
                        AccountBankHelper.downTransDetailsSync(accountBanks, startdate, enddate, true);
                if (!CollectionUtils.isEmpty(operateErrorInfos)) {
                    operationResult.setSuccess(false);
                    operationResult.setAllErrorInfo(operateErrorInfos);
                    operationResult.setShowMessage(false);
                } else {
                    operationResult.setSuccess(true);
                }
            }
        } catch (Exception e) {
            // The same stack trace is logged once and then copied into an error for each account
            // below.
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            List<OperateErrorInfo> errorInfos = new ArrayList<>(dataEntities.length);
            for (DynamicObject dataEntity : dataEntities) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(ExceptionUtils.getExceptionStackTraceMessage(e));
                // Keying each error by the account's primary key ties the message to that record
                // in the operation result.
                operateErrorInfo.setPkValue(dataEntity.getPkValue());
                errorInfos.add(operateErrorInfo);
            }
            operationResult.setSuccess(false);
            operationResult.setAllErrorInfo(errorInfos);
            operationResult.setShowMessage(false);
        }
    }
}
