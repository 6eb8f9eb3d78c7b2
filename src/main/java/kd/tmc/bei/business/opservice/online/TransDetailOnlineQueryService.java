/*
 * Downloads today's transaction details from the bank for the accounts of all selected entities
 * and reports failures. getProcessOperateInfo collects the account ids, builds a synchronous
 * DetailQueryParam, runs EBDetailQueryService.downTransDetails and converts the results into error
 * entries. process turns any entries into a failed operation result plus an exception.
 * OnlineQueryService calls getProcessOperateInfo directly and takes its field list from
 * getSelector.
 */
package kd.tmc.bei.business.opservice.online;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.exception.KDException;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.bei.business.ebservice.EBDetailQueryService;
import kd.tmc.bei.business.opservice.helper.ErrorInfoHelper;
import kd.tmc.bei.business.opservice.param.DetailQueryParam;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.errorcode.BeErrorCode;
import kd.tmc.fbp.service.ebservice.exception.BEBizException;

/**
 * 银段 线上交易明细查询
 */
public class TransDetailOnlineQueryService extends AbstractTmcBizOppService {

    /**
     * This returns only these fields, and the list from the superclass is discarded.
     * OnlineQueryService reuses this list as its own selector, so it holds the account and
     * currency that both queries read.
     */
    @Override
    public List<String> getSelector() {
        super.getSelector();
        List<String> sic = new ArrayList<>();
        sic.add("rulename");
        sic.add("receredway");
        sic.add("ishandlink");
        sic.add("accountbank");
        sic.add("currency");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {

        List<OperateErrorInfo> operateErrorInfos = this.getProcessOperateInfo(dynamicObjects);
        // When the list is empty or null, the result is marked successful and nothing is thrown.
        if (!CollectionUtils.isEmpty(operateErrorInfos)) {
            // 操作结果设置失败
            operationResult.setSuccess(false);
            // 记录错误信息
            operationResult.setAllErrorInfo(operateErrorInfos);
            // Messages are read back from the operation result after setAllErrorInfo, and each one
            // is preceded by a newline, so messages "A" and "B" give the text "\nA\nB".
            StringBuilder errorMessages = new StringBuilder();
            for (IOperateInfo errorInfo: operationResult.getAllErrorOrValidateInfo()){
                errorMessages.append('\n').append(errorInfo.getMessage());
            }
            //隐藏错误码所在的弹窗
            operationResult.setShowMessage(false);
            throw new BEBizException(new BeErrorCode().ONLINEQUERY_ERROR(), new String[]{errorMessages.toString()});
        } else {
            operationResult.setSuccess(true);
        }
    }

    public List<OperateErrorInfo> getProcessOperateInfo(DynamicObject[] dynamicObjects) {
        // Capacity matches the entity count because each entity adds exactly one account.
        List<DynamicObject> accountbanks = new ArrayList<>(dynamicObjects.length);
        DynamicObject currency = null;
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject accountBank = dynamicObject.getDynamicObject("accountbank");
            // Currency is overwritten on each pass, so the query uses the currency of the last
            // entity only.
            currency = dynamicObject.getDynamicObject("currency");
            accountbanks.add(accountBank);
        }
        // Each account's primary key is cast to Long, so every entity needs a non-null account
        // whose key is a Long.
        List<Long> idList = accountbanks.stream().map(d -> (Long) d.getPkValue()).collect(Collectors.toList());

        // The last argument, false, marks the query as not an asynchronous task; begin and end are
        // both today.
        DetailQueryParam detailQueryParam = new DetailQueryParam(currency, DateUtils.getCurrentDate(), DateUtils.getCurrentDate(), idList, false);
        List<TransDetailResult> results = new EBDetailQueryService(detailQueryParam).downTransDetails();

        return ErrorInfoHelper.convertErrorInfos(results);
    }
}
