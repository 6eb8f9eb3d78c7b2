/*
 * Allows the other-channel feedback operation only for records whose bankstatus is OP. One error
 * is added for each entity that fails, and checking does not stop at the first failure.
 */
package kd.tmc.bei.business.validate.elec;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.bei.common.enums.ElecStatementStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class ElecBalanceStateAccFeedBackValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // bankstatus is appended to the inherited selector so that it is loaded before validate
        // runs.
        List<String> selector = super.getSelector();
        selector.add("bankstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for(ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String bankStatus = dataEntity.getString("bankstatus");
            // A null or empty bankstatus also fails, because the comparison starts from the enum
            // value.
            if(!ElecStatementStatusEnum.OP.getValue().equals(bankStatus)){
                addErrorMessage(extendedDataEntity,ResManager.loadKDString("只能将银行接收状态为“未提交”的数据操作“其他途径反馈”。",
                    "ElecBalanceStateAccFeedBackValidator_0", "tmc-bei-business", new Object[0]));
            }
        }

    }
}
