/*
 * Allows syncing balance reconciliation feedback only for records whose bankstatus is OS or BP.
 * Every other entity is reported separately.
 */
package kd.tmc.bei.business.validate.elec;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.bei.common.enums.ElecStatementStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class ElecBalanceStateAccSyncValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // bankstatus is appended to the inherited field list so that validate can read it.
        List<String> selector = super.getSelector();
        selector.add("bankstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for(ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String bankStatus = dataEntity.getString("bankstatus");
            // Both comparisons start from the enum value, so a null or empty bankstatus falls into
            // the error branch.
            if(!ElecStatementStatusEnum.OS.getValue().equals(bankStatus)
                && !ElecStatementStatusEnum.BP.getValue().equals(bankStatus)){
                // billno from the same entity is passed to the localized message as its format
                // argument.
                addErrorMessage(extendedDataEntity,ResManager.loadKDString("只能将银行接收状态为“银企处理中”或“银行处理中”的数据操作“同步余额对账反馈结果”。",
                    "ElecBalanceStateAccSyncValidator_0", "tmc-bei-business", new Object[] {dataEntity.getString("billno")}));
            }
        }

    }
}
