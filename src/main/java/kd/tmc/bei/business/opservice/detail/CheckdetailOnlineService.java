/*
 * Queries the live bank balance for the entry rows the user selected on the first record, and
 * raises one exception if any row's query reports errors. Selected row indices come from the
 * "selected" operation variable as JSON. Each selected row is queried on its own, using that row's
 * currency, business date and bank account. Errors are collected while the loop runs and are only
 * thrown after every selected row has been queried.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.bei.business.ebservice.EBBalanceQueryService;
import kd.tmc.bei.business.opservice.helper.ErrorInfoHelper;
import kd.tmc.bei.business.opservice.param.BalanceQueryParam;
import kd.tmc.bei.business.opservice.result.BalanceResult;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.service.ebservice.errorcode.BeErrorCode;
import kd.tmc.fbp.service.ebservice.exception.BEBizException;

/**
 * 银行交易明细--获取当前余额
 */
public class CheckdetailOnlineService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(CheckdetailOnlineService.class);

    @Override
    public List<String> getSelector() {
        List<String> list = new ArrayList<>(3);
        list.add("id");
        list.add("currency");
        list.add("bizdate");
        return list;
    }

    @Override
    public void process(DynamicObject[] data) throws KDException {
        // Zero-based indices of the selected grid rows, parsed from JSON and compared below
        // against each row's seq.
        List seqList = SerializationUtils.fromJsonString(this.operationVariable.get("selected"), List.class);
        // Only the first record is read; its entry rows are the balance lines.
        DynamicObjectCollection balances = (DynamicObjectCollection) data[0].get("entryentity");
        List<OperateErrorInfo> errors = new ArrayList<>();
        for (DynamicObject balance : balances) {
            // Entry seq is 1-based while the selected list is 0-based, so seq 3 matches selected
            // index 2.
            if (seqList.contains(((Integer) balance.get("seq")) - 1)) {
                new OperationResult();
                // 当前余额只能算单个币种下的

                DynamicObject currency = balance.getDynamicObject("currency");
                Date bizdate = balance.getDate("bizdate");
                // 依据单个银行账户查询余额
                List<Long> idList = Collections.singletonList((Long) balance.getDynamicObject("accountbank").getPkValue());
                BalanceQueryParam balanceQueryParam = new BalanceQueryParam(currency, bizdate, bizdate, idList);
                List<BalanceResult> balanceResults = new EBBalanceQueryService(balanceQueryParam).queryBatchBalance();
                // An empty list means the balance query for this row succeeded.
                List<OperateErrorInfo> operateErrorInfos = ErrorInfoHelper.convertBalanceErrorInfos(balanceResults);
                if (!CollectionUtils.isEmpty(operateErrorInfos)) {
                    operationResult.setSuccess(false);
                    operationResult.setAllErrorInfo(operateErrorInfos);
                    operationResult.setShowMessage(false);
                    // Errors are kept so that a failing row does not stop the remaining selected
                    // rows from being queried.
                    errors.addAll(operateErrorInfos);
                } else {
                    operationResult.setSuccess(true);
                }
            }
        }

        // Any failing row fails the whole operation with every message on its own line, so
        // failures A and B give the message "\nA\nB".
        if (errors.size() > 0) {
            StringBuilder message = new StringBuilder();
            for (IOperateInfo iOperateInfo : errors) {

                message.append('\n').append(iOperateInfo.getMessage());
            }
            operationResult.setShowMessage(false);
            throw new BEBizException(new BeErrorCode().ONLINEQUERY_ERROR(), message.toString());
        }

    }

}
