/*
 * Before bank agent bills are submitted to the bank-enterprise interface, checks that each bill's
 * source bill exists in cas_agentpaybill with billstatus E. All source ids are gathered first and
 * looked up in one query. Each bill whose source id is not in the returned id set gets an error.
 */
package kd.tmc.bei.business.validate.bankagent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @desc: 提交银企时，校验上游付款单据的状态
 */
public class BankAgentCommitBEISrcValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selectors = new ArrayList<>();
        selectors.add("sourcebillid");
        return selectors;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Collects the source id of every bill in the batch, so that one database query covers
        // them all instead of one query per bill.
        List<Long> srcIdList = Arrays.stream(dataEntity)
                .map(ExtendedDataEntity::getDataEntity)
                .map(o->o.getLong("sourcebillid"))
                .collect(Collectors.toList());
        QFilter srcIdFilter = new QFilter("id","in",srcIdList);
        QFilter srcStatusFilter = new QFilter("billstatus","=","E");
        // 上游单据 billstatus = E 时，可以提交银企
        DynamicObjectCollection legalIdCol = QueryServiceHelper.query("cas_agentpaybill","id", new QFilter[]{srcIdFilter,srcStatusFilter});
        // A set gives a constant-time lookup for each bill and absorbs bills that share the same
        // source.
        Set<Long> legalIdSet = legalIdCol.stream()
                .map(o->o.getLong("id"))
                .collect(Collectors.toSet());
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject info = data.getDataEntity();
            long sourceBillId = info.getLong("sourcebillid");
            // A source bill that does not exist and one in another status both drop out of the
            // query result, so both give the same message.
            if(!legalIdSet.contains(sourceBillId)){
                this.addErrorMessage(data, ResManager.loadKDString(
                        "上游付款单据不存在或状态不为银企处理中, 不能提交银企。",
                        "BankPayService_0",
                        "tmc-bei-business"));

            }
        }

    }


}
