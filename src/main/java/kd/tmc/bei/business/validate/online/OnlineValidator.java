/*
 * Runs the batch balance check and then the transaction detail check on the same entities, each
 * through a new validator instance.
 */
package kd.tmc.bei.business.validate.online;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class OnlineValidator extends AbstractTmcBizOppValidator {
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        new BatchBalanceValidator().validate(dataEntity);
        new TransDetailValidator().validate(dataEntity);
    }
}
