/*
 * After smart receipt/payment bills are converted into receipt/payment bills, sets each target's
 * settletype to the enabled settlement type with code "15". This happens when either party's
 * account is flagged iselecpayment in bd_accountbanks. The first pass collects each target's first
 * source id and loads all sources in one batch keyed by primary key. The second pass finds each
 * target's source in that map, gathers its own account number and counterparty number, and queries
 * the account flags.
 */
package kd.tmc.bei.business.convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * description: 智能收/付单转收/付单，根据本方及对方账号对结算方式做赋值
 */
public class IntelPayOrRec2PayOrRecConverter extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        // 获取目标单的  BillDynamicObject
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        // Holds one id per target, so it is sized to the target count.
        List<Object> intelIdList = new ArrayList<>(billDataEntitys.length);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            // 目标单可能是多个，每个目标单由一个或多个源单转化而来，所以对ConvertSource属性取值
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            // Only the first source row is read, so a target built from several sources is judged
            // by its first source alone.
            Object pkValue = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRows.get(0));  // 源单id
            intelIdList.add(pkValue);
        }
        // 根据源单id，批量查询源单
        DynamicObject[] intelBills = BusinessDataServiceHelper.load(intelIdList.toArray(), this.getSrcMainType());
        Map<Object, DynamicObject> intelMap = Arrays.stream(intelBills)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            // 目标单可能是多个，每个目标单由一个或多个源单转化而来，所以对ConvertSource属性取值
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            Object pkValue = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRows.get(0));  // 源单id
            // Relies on every id having been loaded by the batch; a source missing from the map
            // leaves sourceBill null.
            DynamicObject sourceBill = intelMap.get(pkValue);
            List<String> accList = new ArrayList<>(16);
            DynamicObject accountbank = sourceBill.getDynamicObject("accountbank");
            if(EmptyUtil.isNoEmpty(accountbank)){
                accList.add(accountbank.getString("bankaccountnumber"));
            }
            String recAccount = sourceBill.getString("oppbanknumber");
            if(EmptyUtil.isNoEmpty(recAccount)){
                accList.add(recAccount);
            }
            // 根据两方账号，查询是否有数字人民币账户
            if(EmptyUtil.isNoEmpty(accList)){
                QFilter filter = new QFilter("bankaccountnumber", "in", accList);
                Map<Object, DynamicObject> accountBanks =
                    BusinessDataServiceHelper.loadFromCache("bd_accountbanks", "id,iselecpayment", filter.toArray());
                // One flagged account is enough. For example, an unflagged own account with a
                // flagged counterparty still triggers the change. The counterparty only counts if
                // its number exists in bd_accountbanks.
                boolean iselecPayment = accountBanks.values().stream().anyMatch(account -> account.getBoolean("iselecpayment"));
                if(iselecPayment){
                    // 查询数字人民币结算方式，单据结算方式赋值
                    QFilter[] filters = {new QFilter("settlementtype", "=", "15"), new QFilter("enable", "=", "1")};
                    DynamicObject dcepSettleType = BusinessDataServiceHelper
                        .loadSingleFromCache("bd_settlementtype", "id", filters);
                    // If no enabled type with that code exists, the mapped settlement type is left
                    // unchanged.
                    if(EmptyUtil.isNoEmpty(dcepSettleType)){
                        targetBill.set("settletype", dcepSettleType);
                    }
                }
            }
        }
    }
}
