/*
 * Checks an electronic receipt query scheme on save. Its link entry must not be empty, the target
 * bill of the last link must fit the istofundbill choice, and no other scheme may already use the
 * same source bill. When istofundbill is set, the target may be an electronic receipt or any fund
 * bill type in bei_fundbilltype except the voucher type; otherwise only an electronic receipt is
 * accepted.
 */
package kd.tmc.bei.business.validate.elec;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.common.enums.SourceBillTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @desc 电子回单查询方案保存时，选择链路的目标单据补录时必须为资金收付单据或电子回单
 */
public class ReceiptQuerySchemeSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject entity = data.getDataEntity();
            DynamicObjectCollection linkEntry = entity.getDynamicObjectCollection("linkentry");
            if (EmptyUtil.isEmpty(linkEntry)){
                addErrorMessage(data, ResManager.loadKDString("电子回单查询链路为空，请配置查询链路。","ReceiptQuerySchemeSaveValidator_0","tmc-bei-business"));
            }else {
                boolean isFundBill = entity.getBoolean("istofundbill");
                // 补录生成收付款单时，校验最后一环是否为收付款单类型
                int index = linkEntry.size() > 1 ? linkEntry.size()-1 : 0;
                DynamicObject lastLink = linkEntry.get(index);
                DynamicObject targetBill = lastLink.getDynamicObject("targetbillname");
                if(isFundBill){
                    // All fund bill type numbers are read for each entity that needs them.
                    // Removing the voucher type means a voucher target fails.
                    Set<String> fundBillTypes = QueryServiceHelper.query("bei_fundbilltype","id, number",new QFilter[]{}).stream().map(o -> o.getString("number")).collect(Collectors.toSet());
                    fundBillTypes.remove(SourceBillTypeEnum.VOUCHER.getValue());
                    if(!targetBill.getString("number").equals("bei_elecreceipt") && !fundBillTypes.contains(targetBill.getString("number"))){
                        addErrorMessage(data,ResManager.loadKDString("查询链路的目标单据为非资金收付单据，请完善查询链路。","ReceiptQuerySchemeSaveValidator_1","tmc-bei-business"));
                    }
                }else {
                    if(!targetBill.getString("number").equals("bei_elecreceipt")){
                        addErrorMessage(data,ResManager.loadKDString("查询链路的目标单据非电子回单，请完善查询链路。","ReceiptQuerySchemeSaveValidator_2","tmc-bei-business"));
                    }
                }
            }
            // The duplicate check runs even when the link entry is empty, and it matches schemes
            // by source bill number.
            DynamicObject existingScheme = QueryServiceHelper.queryOne("bei_receiptqueryscheme","id, name, number", new QFilter[]{new QFilter("sourcebill.number","=", entity.getDynamicObject("sourcebill").getString("number"))});
            // A found scheme with the same id is the one being saved. Saving scheme 200 while
            // scheme 100 uses the same source bill reports scheme 100's number.
            if(EmptyUtil.isNoEmpty(existingScheme) && existingScheme.getLong("id")!=entity.getLong("id")){
                addErrorMessage(data,String.format(ResManager.loadKDString("已存在该源单的回单查询方案%s，请前往修改。","ReceiptQuerySchemeSaveValidator_3","tmc-bei-business"), existingScheme.getString("number")));
            }
        }
    }
}
