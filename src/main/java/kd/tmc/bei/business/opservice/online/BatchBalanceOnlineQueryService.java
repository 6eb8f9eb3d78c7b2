/*
 * Runs a real-time bank balance query for one bank account and raises any failures as a single
 * business exception. process delegates to getProcessOperateInfo. That method builds a
 * BalanceQueryParam for today, sends it through EBBalanceQueryService and converts the results
 * into error entries. OnlineQueryService calls getProcessOperateInfo directly so it can merge
 * these errors with the detail query's.
 */
package kd.tmc.bei.business.opservice.online;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.bei.business.ebservice.EBBalanceQueryService;
import kd.tmc.bei.business.opservice.helper.ErrorInfoHelper;
import kd.tmc.bei.business.opservice.param.BalanceQueryParam;
import kd.tmc.bei.business.opservice.result.BalanceResult;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 银行账户——线上实时-余额查询
 */
public class BatchBalanceOnlineQueryService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {

        // An empty or null error list means the query succeeded, and the method then returns
        // normally.
        List<OperateErrorInfo> operateErrorInfos = this.getProcessOperateInfo(dynamicObjects);
        if (!CollectionUtils.isEmpty(operateErrorInfos)) {
            // 错误信息以分号拼接后抛出
            List<String> errMsgList = operateErrorInfos.stream().map(OperateInfo::getMessage).collect(Collectors.toList());
            // For example, two failures with messages "A" and "B" become the exception message
            // "A;B".
            throw new KDBizException(String.join(";", errMsgList));
        }
    }

    public List<OperateErrorInfo> getProcessOperateInfo(DynamicObject[] dynamicObjects) {

        // Only the first selected entity is read, so callers must pass at least one; the account
        // and currency of any further entities are ignored.
        DynamicObject accountBank = dynamicObjects[0].getDynamicObject("accountbank");
        DynamicObject currency = dynamicObjects[0].getDynamicObject("currency");
        List<Long> idList = Collections.singletonList(accountBank.getLong("id"));
        // Begin and end dates are both the current date, so the balance query covers today only.
        BalanceQueryParam balanceQueryParam = new BalanceQueryParam(currency, DateUtils.getCurrentDate(), DateUtils.getCurrentDate(), idList);
        List<BalanceResult> balanceResults = new EBBalanceQueryService(balanceQueryParam).queryBatchBalance();
        return ErrorInfoHelper.convertBalanceErrorInfos(balanceResults);
    }
}
