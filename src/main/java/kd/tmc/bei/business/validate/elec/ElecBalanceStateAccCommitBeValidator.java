/*
 * Blocks submitting a record to the bank-enterprise channel unless its bankstatus is one of three
 * accepted values. Each failing entity gets its own error, and the remaining entities are still
 * checked.
 */
package kd.tmc.bei.business.validate.elec;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.bei.common.enums.ElecStatementStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class ElecBalanceStateAccCommitBeValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // bankstatus is appended to the base class's field list so that validate can read it from
        // the loaded entity.
        List<String> selector = super.getSelector();
        selector.add("bankstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for(ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String bankStatus = dataEntity.getString("bankstatus");
            // Accepts only OP, TF or TE. Any other value fails, including null, because equals is
            // called on the enum value and not on bankStatus.
            if(!ElecStatementStatusEnum.OP.getValue().equals(bankStatus)
                && !ElecStatementStatusEnum.TF.getValue().equals(bankStatus)
                && !ElecStatementStatusEnum.TE.getValue().equals(bankStatus)){
                addErrorMessage(extendedDataEntity,ResManager.loadKDString("只能将银行接收状态为“未提交”、“对账失败”或“对账异常”的数据提交银企。",
                    "ElecBalanceStateAccCommitBeValidator_0", "tmc-bei-business", new Object[0]));
            }
        }

    }
}
