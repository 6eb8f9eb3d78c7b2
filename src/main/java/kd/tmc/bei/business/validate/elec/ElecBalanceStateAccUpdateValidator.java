/*
 * Allows updating a balance reconciliation only when matchresult is not Y and bankstatus is OP. If
 * either condition fails, that entity gets the same single error.
 */
package kd.tmc.bei.business.validate.elec;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.bei.common.enums.ElecStatementStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class ElecBalanceStateAccUpdateValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // matchresult is added next to bankstatus so that both can be read in validate.
        List<String> sic = super.getSelector();
        sic.add("bankstatus");
        sic.add("matchresult");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for(ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String bankStatus = dataEntity.getString("bankstatus");
            String matchResult = dataEntity.getString("matchresult");
            // For example, matchresult N with bankstatus OP passes. matchresult Y with OP fails,
            // and so does a null matchresult with any other status. A null matchresult counts as
            // not Y.
            if("Y".equals(matchResult) || !ElecStatementStatusEnum.OP.getValue().equals(bankStatus)){
                addErrorMessage(extendedDataEntity,ResManager.loadKDString("对帐结果【非余额相符】且银行接收状态是【未提交】才能更新余额对账。",
                    "ElecBalanceStateAccUpdateValidator_0", "tmc-bei-business", new Object[0]));
            }
        }

    }
}
