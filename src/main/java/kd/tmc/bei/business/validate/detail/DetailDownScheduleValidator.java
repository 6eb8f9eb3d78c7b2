/*
 * Stops transaction-detail download for any bank account whose issetbankinterface flag is false,
 * adding an error that names the account number.
 */
package kd.tmc.bei.business.validate.detail;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @Description 下载交易明细前校验银行账号是否开通银企接口
 */
public class DetailDownScheduleValidator extends AbstractTmcBizOppValidator {

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject info = data.getDataEntity();
            boolean isOpenBankInterface = info.getBoolean("issetbankinterface");
            // Each account is checked on its own, so one run can report several accounts.
            if(!isOpenBankInterface){
                this.addErrorMessage(data, ResManager.loadKDString("银行账号：%s未开通银企接口，不能下载交易明细。", "DetailDownScheduleValidator_01",
                        "tmc-bei-business", new Object[]{info.getString("bankaccountnumber")}));
            }
        }
    }
}
