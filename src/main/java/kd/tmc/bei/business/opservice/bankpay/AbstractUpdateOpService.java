/*
 * Base for the payment status update operation. It parses the target-status and direct-update
 * variables, hands them with the selected bills to the bank service in one call, and records each
 * non-success result as an error.
 */
package kd.tmc.bei.business.opservice.bankpay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

/**
 * 修改付款状态：按付款状态变更单审核传入的操作变量更新银行单据的付款状态（更新服务回写并保存单据），
 * 失败的单据记为操作错误，错误主键为银行单据id。
 * <ul>
 *     <li>entryaimstatus：JSON，单据id -> (付款明细id：银行付款单为单据id，其他为分录id -> 目标付款状态)</li>
 *     <li>directUpdateIdList：JSON，银行不存在其批次、直接更新的单据id</li>
 * </ul>
 */
public abstract class AbstractUpdateOpService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Without entryaimstatus the operation returns at once and calls no bank service.
        String aimStatus = getOperationVariable().get("entryaimstatus");
        if (EmptyUtil.isEmpty(aimStatus)) {
            return;
        }
        // For a bank payment bill with id 101, the inner map key is also 101. For other bills, the
        // inner keys under 101 are that bill's entry ids.
        Map<Long, Map<Long, String>> idOidMap = JSON.parseObject(aimStatus, new TypeReference<Map<Long, Map<Long, String>>>() {});
        // directUpdateIdList is parsed on its own and passed to the service as given, separate
        // from the status map.
        List<Long> directUpdateIds = JSON.parseArray(getOperationVariable().get("directUpdateIdList"), Long.class);
        List<EBResult> results = EBServiceFacadeFactory.getBankService().updateStatus(dataEntities, directUpdateIds, idOidMap);
        for (EBResult result : results) {
            // Only failures are recorded; a success leaves the operation result untouched.
            if (result.getStatusCode() != EBResultStatusCode.SUCCESS) {
                operationResult.addErrorInfo(new OperateErrorInfo(result.getErrMsg(), ErrorLevel.Error, result.getBankBillId()));
            }
        }
    }
}
