/*
 * Retries the missing-record entries in bei_missingreord for selected accounts that have a bank
 * interface set, working in batches of ACCOUNT_BATCH accounts. Each batch loads the entries whose
 * trynum is still below the limit from getTryNum and passes them to
 * BalanceCheckErrorHelper.repairMissingRecord. Any returned errors are appended to the shared
 * operation result. An exception at any point replaces the collected errors with one fatal entry
 * per selected record.
 */
package kd.tmc.bei.business.opservice.balance;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.tmc.bei.business.helper.BalanceCheckErrorHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 补偿查询缺失记录
 **/
public class BalanceMissgingRepairService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(BalanceMissgingRepairService.class);

    /**
     * 单批次处理银行数量
     */
    private static final int ACCOUNT_BATCH = 200;

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("issetbankinterface");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        try {
            // Accounts whose issetbankinterface is false are dropped here, so their entries are
            // never loaded or repaired.
            List<Long> idList = Arrays.stream(dataEntities).filter(t -> t.getBoolean("issetbankinterface")).map(d -> (Long) d.getPkValue()).collect(Collectors.toList());
            int tryNum = getTryNum();
            logger.info("process repair error tryNum [{}], entity size {}", tryNum, idList.size());
            if (CollectionUtils.isEmpty(idList)) {
                this.operationResult.setSuccess(true);
                return;
            }

            List<List<Long>> accountPart = Lists.partition(idList, ACCOUNT_BATCH);
            for (int i = 0; i < accountPart.size(); i++) {
                QFilter filter = new QFilter("accountbank", "in", accountPart.get(i));
                // Only entries tried fewer than tryNum times are loaded; with the default of 3,
                // entries with trynum 0, 1 or 2 qualify.
                filter.and("trynum", "<", tryNum);
                String selectProp = StringUtils.join(
                        Arrays.asList("id", "billno", "accountbank", "bizdate",
                                "currency", "correcttype", "trynum", "checkresult", "checktype"), ",");
                DynamicObject[] recordList =
                        TmcDataServiceHelper.load("bei_missingreord", selectProp, filter.toArray());
                if (EmptyUtil.isNoEmpty(recordList)) {
                    List<OperateErrorInfo> operateErrorInfos = BalanceCheckErrorHelper.repairMissingRecord(recordList);
                    if (!CollectionUtils.isEmpty(operateErrorInfos)) {
                        this.operationResult.setSuccess(false);
                        // Errors are appended rather than set, so messages from earlier batches
                        // are kept.
                        this.operationResult.getAllErrorInfo().addAll(operateErrorInfos);
                        this.operationResult.setShowMessage(false);
                    } else {
                        // Success reflects every batch so far: a clean batch after a failing one
                        // leaves success false because the list is not empty.
                        this.operationResult.setSuccess(this.operationResult.getAllErrorInfo().isEmpty());
                    }
                } else {
                    // A batch with no matching entries leaves the result as it is, so if no batch
                    // finds any entries, success is never set inside the loop.
                    logger.info("not find missing record");
                }
            }
        } catch (Exception e) {
            // The fatal list covers every selected record, including those filtered out for
            // lacking a bank interface, and it discards errors appended by earlier batches.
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
     * 组装重试次数
     *
     * @return int
     */
    private int getTryNum() {
        // A missing or empty try_num gives 3; a non-numeric value throws NumberFormatException,
        // which process catches.
        String num = this.operationVariable.get("try_num");
        return StringUtils.isNotEmpty(num) ? Integer.parseInt(num) : 3;
    }
}
