/*
 * After a bill conversion, gives each target bill the bank check flags of all its source bills.
 * Each source bill is loaded one at a time by primary key, and its flags are joined with commas.
 * The joined text is written to both the tag field and the plain flag field. The same text then
 * feeds setBankCheckFlagEntity, which adds one entry row per distinct flag when the bill has a
 * bankcheckentity collection.
 */
package kd.tmc.bei.business.convert;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * description: 勾兑标识取值转换插件
 */
public class BankCheckFlagConverter extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        // 获取目标单的  BillDynamicObject
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            // 目标单可能是多个，每个目标单由一个或多个源单转化而来，所以对ConvertSource属性取值
            List<DynamicObject> srcData = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            // Every non-empty flag is followed by a comma, so flags A and B give "A,B," and the
            // last character is always a separator.
            StringBuilder flagsBuilder = new StringBuilder();
            for (DynamicObject srcRow : srcData) {
                Object pkValue = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRow);  // 源单id
                // One load is made per source row, and a source bill that cannot be loaded is
                // skipped.
                DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(pkValue, this.getSrcMainType());
                if (sourceBill != null) {
                    Object bankCheckFlag = sourceBill.get("bankcheckflag");
                    if(EmptyUtil.isNoEmpty(bankCheckFlag)){
                        // 多值的形式用逗号拼起来
                        flagsBuilder.append(bankCheckFlag).append(',');
                    }
                }
            }
            // 去掉末尾多余的逗号
            String strFlag = flagsBuilder.toString();
            // Dropping the last character turns "A,B," into "A,B"; an empty builder stays empty
            // and the fields are set to "".
            if (EmptyUtil.isNotEmpty(strFlag) && strFlag.length() >= 1) {
                strFlag = strFlag.substring(0, strFlag.length() - 1);
            }
            DynamicObject targetBill = billDataEntity.getDataEntity();
            targetBill.set("bankcheckflag_tag", strFlag);
            targetBill.set("bankcheckflag", strFlag);
            // Passes the untrimmed text; String.split drops the trailing empty token, so "A,B,"
            // splits into the same two flags as "A,B".
            setBankCheckFlagEntity(targetBill,flagsBuilder.toString());
        }
    }

    // 处理勾兑标识分录
    private void setBankCheckFlagEntity(DynamicObject targetBill, String strBankCheckFlag){
        if(!EmptyUtil.isEmpty(strBankCheckFlag) && targetBill.containsProperty("bankcheckentity")){
            DynamicObjectCollection bankCheckEntity = targetBill.getDynamicObjectCollection("bankcheckentity");
            String[] split = strBankCheckFlag.split(",");
            for (String flag : split) {
                // The check compares case-insensitively against rows already in the collection,
                // including rows added earlier in this loop. So "A,a,A" yields a single row for
                // "A".
                if(!EmptyUtil.isEmpty(flag) && !bankCheckEntity.stream().anyMatch(o -> flag.equalsIgnoreCase(o.getString("ebankcheckflag")))){
                    DynamicObject entry = bankCheckEntity.addNew();
                    entry.set("ebankcheckflag",flag);
                }
            }
        }
    }
}
