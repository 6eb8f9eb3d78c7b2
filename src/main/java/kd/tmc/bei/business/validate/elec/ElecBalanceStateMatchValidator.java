/*
 * Checks each record before a balance-state match is submitted. Bank type, period and statement
 * number must be present, and a result already marked Y blocks a repeat. Every check runs
 * independently, so one entity can collect up to four errors.
 */
package kd.tmc.bei.business.validate.elec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ElecBalanceStateMatchValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Unlike the other validators here, this builds a fresh list instead of extending
        // super.getSelector(), so only these four fields are requested.
        List<String> lst = new ArrayList<String>(10);
        lst.add("banktype");
        lst.add("period");
        lst.add("stateno");
        lst.add("matchresult");
        return lst;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject elecBalanceBill = data.getDataEntity();
            // EmptyUtil.isEmpty is applied to the raw value returned by get, so the same check
            // serves all three fields whatever their types.
            if (EmptyUtil.isEmpty(elecBalanceBill.get("banktype"))) {
                this.addErrorMessage(data, ResManager.loadKDString("银行类别为空。", "ElecBalanceStateMatchValidator_0", "tmc-bei-business", new Object[0]));
            }
            if (EmptyUtil.isEmpty(elecBalanceBill.get("period"))) {
                this.addErrorMessage(data, ResManager.loadKDString("期间为空。", "ElecBalanceStateMatchValidator_1", "tmc-bei-business", new Object[0]));
            }
            if (EmptyUtil.isEmpty(elecBalanceBill.get("stateno"))) {
                this.addErrorMessage(data, ResManager.loadKDString("对账单号为空。", "ElecBalanceStateMatchValidator_2", "tmc-bei-business", new Object[0]));
            }
            String matchresult = elecBalanceBill.getString("matchresult");
            // Only the exact string Y blocks. Any other value, empty or not, passes.
            if (EmptyUtil.isNoEmpty(matchresult) && "Y".equals(matchresult)) {
                this.addErrorMessage(data, ResManager.loadKDString("已返回余额相符，不能重复提交。", "ElecBalanceStateMatchValidator_3", "tmc-bei-business", new Object[0]));
            }
        }
    }
}
