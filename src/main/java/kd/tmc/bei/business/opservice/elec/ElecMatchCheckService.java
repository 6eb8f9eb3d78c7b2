/*
 * Runs a bank-enterprise reconciliation check for the selected records. It derives a business date
 * from the schedule cycle and passes it, with the bank account number and interface setting taken
 * from operation variables, to ElecMatchCheckHelper.processBankCheck. Each returned id-to-message
 * entry becomes an Error on the operation result. Any exception instead marks every selected
 * record with a fatal error. An empty selection, or an empty message map, ends in success.
 */
package kd.tmc.bei.business.opservice.elec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.tmc.bei.business.helper.ElecMatchCheckHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 银企对账比对 定时任务
 */
public class ElecMatchCheckService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(ElecMatchCheckService.class);

    @Override
    public List<String> getSelector() {
        // Adds the bank-interface field to the fields loaded for each selected record.
        List<String> selector = super.getSelector();
        selector.add("issetbankinterface");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        try {
            List<Long> idList = Arrays.stream(dataEntities).map(d -> (Long) d.getPkValue()).collect(Collectors.toList());
            Date bizDate = getBizDate();
            String bankNumber = operationVariable.get("bankaccountnumber");
            logger.info("process check error bizdate [{}], bankNumber [{}], entity size {}",
                    DateUtils.formatString(bizDate, "yyyy-MM-dd"), bankNumber, idList.size());
            // Logging comes before this test, so an empty selection still logs the date and
            // account, then succeeds without calling the helper.
            if (CollectionUtils.isEmpty(idList)) {
                operationResult.setSuccess(true);
                return;
            }
            List<OperateErrorInfo> operateErrorInfos = new ArrayList<>(16);
            // Each map key becomes the primary key of an error info and each value becomes its
            // message, so the helper decides which records fail.
            Map<Long, String> msgMap = ElecMatchCheckHelper.processBankCheck(bizDate,bankNumber,operationVariable.get("issetbankinterface"));
            List<OperateErrorInfo> checkErrors = msgMap.entrySet().stream()
                    .map(entry -> new OperateErrorInfo(entry.getValue(), ErrorLevel.Error, entry.getKey()))
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(checkErrors)) {
                operateErrorInfos.addAll(checkErrors);
            }
            // operateErrorInfos only ever holds the helper's errors, so success depends only on
            // whether the helper returned any messages.
            if (!CollectionUtils.isEmpty(operateErrorInfos)) {
                operationResult.setSuccess(false);
                operationResult.setAllErrorInfo(operateErrorInfos);
                operationResult.setShowMessage(false);
            } else {
                operationResult.setSuccess(true);
            }
        } catch (Exception e){
            // On any exception, including a bad schedule_cycle value from getBizDate, every
            // selected record gets its own FatalError with the same exception message.
            List<OperateErrorInfo> errorInfos = new ArrayList<>(dataEntities.length);
            for (DynamicObject dataEntity : dataEntities) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.FatalError);
                operateErrorInfo.setMessage(e.getMessage());
                operateErrorInfo.setPkValue(dataEntity.getPkValue());
                errorInfos.add(operateErrorInfo);
            }
            operationResult.setSuccess(false);
            operationResult.setAllErrorInfo(errorInfos);
            operationResult.setShowMessage(false);
        }
    }

    private Date getBizDate() {
        String cycle = operationVariable.get("schedule_cycle");
        Date startdate = DateUtils.getCurrentDate();
        int cyc;
        // An absent or empty cycle defaults to 1, while a non-numeric value throws
        // NumberFormatException into process's catch. For example, schedule_cycle "3" passes 3 to
        // DateUtils.getLastDay with the current date.
        cyc = StringUtils.isNotEmpty(cycle)?Integer.parseInt(cycle):1;
        startdate = DateUtils.getLastDay(startdate,cyc);
        return startdate;
    }


}
