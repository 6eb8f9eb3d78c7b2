/*
 * Runs a batch check for one business date and one bank account number, both taken from operation
 * variables, and turns the problems reported by BalanceCheckErrorHelper.processBankCheck into
 * per-record errors on the operation result. process derives the date through getBizeDate and
 * hands the check to the helper. Each returned id and message becomes an Error-level entry. Any
 * exception instead gives every selected record one fatal error carrying the exception message.
 */
package kd.tmc.bei.business.opservice.balance;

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
import kd.tmc.bei.business.helper.BalanceCheckErrorHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 批量检查缺失记录
 **/
public class BalanceCheckErrorService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(BalanceCheckErrorService.class);

    @Override
    public List<String> getSelector() {
        // Extends the parent's selector so that issetbankinterface is loaded with each record.
        List<String> selector = super.getSelector();
        selector.add("issetbankinterface");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        try {
            // The ids are used only for the log count and the empty check; the helper below does
            // not receive them.
            List<Long> idList = Arrays.stream(dataEntities).map(d -> (Long) d.getPkValue()).collect(Collectors.toList());
            Date bizDate = getBizeDate();
            String bankNumber = this.operationVariable.get("bankaccountnumber");
            logger.info("process check error bizdate [{}], bankNumber [{}], entity size {}", DateUtils.formatString(bizDate, "yyyy-MM-dd"), bankNumber, idList.size());
            if (CollectionUtils.isEmpty(idList)) {
                this.operationResult.setSuccess(true);
                return;
            }
            List<OperateErrorInfo> operateErrorInfos = new ArrayList<>(16);
            // The map is keyed by primary key, and each entry becomes an error pinned to that key,
            // so the helper, not dataEntities, decides which records fail.
            Map<Long, String> msgMap = BalanceCheckErrorHelper.processBankCheck(bizDate, bankNumber, this.operationVariable.get("issetbankinterface"));
            List<OperateErrorInfo> temp = msgMap.entrySet().stream()
                    .map(t -> new OperateErrorInfo(t.getValue(), ErrorLevel.Error, t.getKey()))
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(temp)) {
                operateErrorInfos.addAll(temp);
            }
            if (!CollectionUtils.isEmpty(operateErrorInfos)) {
                this.operationResult.setSuccess(false);
                this.operationResult.setAllErrorInfo(operateErrorInfos);
                this.operationResult.setShowMessage(false);
            } else {
                this.operationResult.setSuccess(true);
            }
        } catch (Exception e) {
            // Also reached when schedule_cycle is not numeric, because getBizeDate runs inside the
            // try; this replaces any error list set earlier.
            List<OperateErrorInfo> errorInfos = new ArrayList<>(dataEntities.length);
            for (DynamicObject dataEntity : dataEntities) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.FatalError);
                operateErrorInfo.setMessage(e.getMessage());
                operateErrorInfo.setPkValue(dataEntity.getPkValue());
                errorInfos.add(operateErrorInfo);
            }
            this.operationResult.setSuccess(false);
            this.operationResult.setAllErrorInfo(errorInfos);
            this.operationResult.setShowMessage(false);
        }
    }

    /**
     * 组装业务日期
     *
     * @return Date
     */
    private Date getBizeDate() {
        // schedule_cycle is the count passed to DateUtils.getLastDay with the current date.
        // Missing or empty means 1, "3" gives getLastDay(today, 3), and a non-numeric value throws
        // NumberFormatException.
        String cycle = this.operationVariable.get("schedule_cycle");
        Date startdate = DateUtils.getCurrentDate();
        int cyc = StringUtils.isNotEmpty(cycle) ? Integer.parseInt(cycle) : 1;
        return DateUtils.getLastDay(startdate, cyc);
    }
}
