/*
 * Rejects saving an electronic bank statement when an entry row has a debit or credit mark but the
 * matching amount is not positive. Each entry row is checked on its own, so one statement can
 * collect several errors, one for each failing row and direction.
 */
package kd.tmc.bei.business.validate.elec;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.bei.common.enums.BalanceDirectionEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 电子银行对账单保存时按借贷标志校验借方金额和贷方金额
 */
public class ElecStatementSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entries) {
                BigDecimal debitAmount = row.getBigDecimal("e_debitamount");
                BigDecimal creditAmount = row.getBigDecimal("e_creditamount");
                String creditMark = row.getString("e_creditmark");
                // Rows whose mark matches neither direction are not checked. For a debit-marked
                // row, an amount of 0 or -5 fails, because compareTo against zero returns 0 or -1.
                if(Objects.equals(creditMark, BalanceDirectionEnum.DEBIT.getValue()) && debitAmount.compareTo(BigDecimal.ZERO)<=0){
                    String message = ResManager.loadKDString("借贷标志为借方，借方金额必须大于0。","ElecStatementSaveValidator_0", "tmc-bei-business");
                    addErrorMessage(extendedDataEntity, message);
                }
                // The credit check only looks at the credit amount, so a credit-marked row with a
                // positive debit amount still fails.
                if(Objects.equals(creditMark, BalanceDirectionEnum.CREDIT.getValue()) && creditAmount.compareTo(BigDecimal.ZERO)<=0){
                    String message = ResManager.loadKDString("借贷标志为贷方，贷方金额必须大于0。","ElecStatementSaveValidator_1", "tmc-bei-business");
                    addErrorMessage(extendedDataEntity, message);
                }
            }
        }
    }
}
