/*
 * Base for the bank payment query operation: the whole selection goes to the bank service in one
 * call, and only failed results are reported.
 */
package kd.tmc.bei.business.opservice.bankpay;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

/**
 * 同步付款状态：向银行查询所选银行单据的付款结果（查询服务回写并保存单据），查询失败的单据记为操作错误。
 * 子类的选择器须包含查询及回写用到的字段。
 */
public abstract class AbstractQueryOpService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // All selected bills go into one queryPay call with the flag false. The returned results,
        // not the input array, decide which errors are recorded.
        List<EBResult> results = EBServiceFacadeFactory.getBankService().queryPay(Arrays.asList(dataEntities), false);
        for (EBResult result : results) {
            // A successful result adds nothing. Each failure becomes an error keyed by the bank
            // bill id carried in the result.
            if (result.getStatusCode() != EBResultStatusCode.SUCCESS) {
                operationResult.addErrorInfo(new OperateErrorInfo(result.getErrMsg(), ErrorLevel.Error, result.getBankBillId()));
            }
        }
    }
}
