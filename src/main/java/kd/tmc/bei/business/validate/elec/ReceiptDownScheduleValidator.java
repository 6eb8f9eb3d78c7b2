/*
 * Stops electronic receipt download for bank accounts that have no bank-enterprise interface set
 * up. Each entity whose issetbankinterface flag is false gets one error naming its
 * bankaccountnumber.
 */
package kd.tmc.bei.business.validate.elec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @desc 电子回单下载校验器：银行账号未开通银企接口时不能下载电子回单
 */
public class ReceiptDownScheduleValidator extends AbstractTmcBizOppValidator {
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject info = data.getDataEntity();
            if(!info.getBoolean("issetbankinterface")) {
                // The account number fills the %s placeholder of the localized message.
                addErrorMessage(data, ResManager.loadKDString("银行账号：%s未开通银企接口，不能下载电子回单。", "ReceiptDownScheduleValidator_01", "tmc-bei-business", info.getString("bankaccountnumber")));
            }
        }
    }
}
