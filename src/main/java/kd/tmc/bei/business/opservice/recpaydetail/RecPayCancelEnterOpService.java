/*
 * Cancels booking of receipt and payment details. It can first delete the payment and receipt
 * bills whose numbers appear among the details' matched bill numbers, then resets the details
 * through the shared helper.
 */
package kd.tmc.bei.business.opservice.recpaydetail;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.opservice.helper.DealTheSameNameTransHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 收付款流水取消入账：流水恢复为待入账；操作参数 isDeleteWork 为 "true"（默认）时删除其生成的收付款单
 */
public class RecPayCancelEnterOpService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        String isDeleteWork = "true";
        // Only an explicit variable overrides the default, and any value other than "true", such
        // as "false", keeps the bills.
        if (getOption().containsVariable("isDeleteWork")) {
            isDeleteWork = getOption().getVariableValue("isDeleteWork");
        }
        List<String> recedBillNumbers = AutoMatchHelper.getRecedBillNumber(dataEntities);
        // When there are no matched bill numbers, no bill query runs.
        if ("true".equals(isDeleteWork) && !recedBillNumbers.isEmpty()) {
            for (String billEntity : new String[]{"cas_paybill", "cas_recbill"}) {
                // Both entity types are searched by bill number, with no ordering and no row
                // limit. Delete runs once per type over every id found.
                List<Object> billIds = QueryServiceHelper.queryPrimaryKeys(billEntity,
                        new QFilter[]{new QFilter("billno", "in", recedBillNumbers)}, null, -1);
                if (!billIds.isEmpty()) {
                    OperationServiceHelper.executeOperate("deletework", billEntity, billIds.toArray(), OperateOption.create());
                }
            }
        }
        // The details are reset after any deletion, and the first element's entity name is used
        // for the whole batch.
        DealTheSameNameTransHelper.updateDetail(Arrays.stream(dataEntities).map(detail -> detail.getLong("id")).collect(Collectors.toSet()),
                dataEntities[0].getDataEntityType().getName());
    }
}
