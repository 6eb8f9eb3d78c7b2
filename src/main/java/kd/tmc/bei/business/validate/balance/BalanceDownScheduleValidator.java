/*
 * Checks each bank account picked up by the scheduled balance download. Every account whose
 * issetbankinterface flag is false gets an error message, so only accounts with the
 * bank-enterprise interface go on to download.
 */
package kd.tmc.bei.business.validate.balance;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @desc: 下载余额定时任务校验器
 */
public class BalanceDownScheduleValidator extends AbstractTmcBizOppValidator {
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for(ExtendedDataEntity data: dataEntities){
            DynamicObject info = data.getDataEntity();
            boolean isSetBankInterface = info.getBoolean("issetbankinterface");
            if(!isSetBankInterface){
                // The account number is passed as the argument for the %s in the message, so the
                // user sees which account was rejected.
                String msg = ResManager.loadKDString("银行账号：%s未开通银企接口，不能下载余额。",
                        "BalanceDownScheduleValidator_01",
                        "tmc-bei-business",
                        info.getString("bankaccountnumber"));
                this.addErrorMessage(data,msg);
            }
        }
    }
}
