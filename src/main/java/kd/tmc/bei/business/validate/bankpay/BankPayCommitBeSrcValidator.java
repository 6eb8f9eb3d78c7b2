/*
 * Checks, before bank payment bills are submitted to the bank-enterprise channel, that each bill's
 * upstream source bill exists and is in the expected processing status. Bills are grouped by
 * source bill type, and one query per group fetches the ids of the source bills that are in the
 * required status. Any bill whose source id is not among them gets an error message.
 */
package kd.tmc.bei.business.validate.bankpay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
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
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 付款单提交银企校验源头单据
 */
public class BankPayCommitBeSrcValidator extends AbstractTmcBizOppValidator {

    /**
     * Returns only the two fields that validate reads: the source bill type and the source bill
     * id.
     */
    @Override
    public List<String> getSelector() {
        super.getSelector();
        List<String> lst = new ArrayList<>();
        lst.add("srcbilltype");
        lst.add("sourcebillid");
        return lst;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // A blank source type is treated as "cas_paybill", so bills with no type and bills typed
        // "cas_paybill" share one group. For example, three bills typed "", "cas_paybill" and
        // "ifm_transhandlebill" give two groups and therefore two queries.
        Map<String,List<ExtendedDataEntity>> srcBillGrp=Arrays.stream(dataEntities).collect(Collectors.groupingBy(o->{
            String sourceBillType = o.getDataEntity().getString("srcbilltype");
            return EmptyUtil.isEmpty(sourceBillType)?"cas_paybill":sourceBillType;
        }));

        for(Map.Entry<String,List<ExtendedDataEntity>> grpEntry:srcBillGrp.entrySet()){
            String srcBillType=grpEntry.getKey();
            String procStatusProp;
            String procStatusVal;
            // The status field and its value depend on the source type: "ifm_transhandlebill" is
            // checked on paidstatus = "B", and every other type on billstatus = "E".
            if("ifm_transhandlebill".equals(srcBillType)){
                procStatusProp="paidstatus";
                procStatusVal="B";//处理中
            }
            else {
                procStatusProp="billstatus";
                procStatusVal="E";
            }
            List<Long> srcIdList = grpEntry.getValue().stream().map(o->o.getDataEntity().getLong("sourcebillid")).collect(Collectors.toList());
            QFilter srcIdFilter=new QFilter("id","in",srcIdList);
            QFilter srcStatusFilter=new QFilter(procStatusProp,"=",procStatusVal);
            // Both filters apply together, so a source bill that exists but has another status is
            // left out of the result, just like a missing one.
            DynamicObjectCollection legalIdCol = QueryServiceHelper.query(srcBillType, "id", new QFilter[]{srcIdFilter,srcStatusFilter});
            Set<Long> legalIdSet=legalIdCol.stream().map(o->o.getLong("id")).collect(Collectors.toSet());

            for(ExtendedDataEntity data:grpEntry.getValue()){
                DynamicObject info = data.getDataEntity();
                long sourceBillId = info.getLong("sourcebillid");
                // The found ids are held in a set, so several bills that share one source id are
                // all accepted or all rejected together.
                if(!legalIdSet.contains(sourceBillId)){
                    this.addErrorMessage(data, ResManager.loadKDString("上游付款单据不存在或状态不为银企处理中, 不能提交银企。", "BankPayService_0", "tmc-bei-business", new Object[0]));
                }
            }
        }
    }
}
