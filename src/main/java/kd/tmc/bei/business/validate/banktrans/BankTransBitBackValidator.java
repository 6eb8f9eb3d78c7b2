/*
 * Gates the bit-back action on bank transfer bills. getSelector adds the header fields the check
 * reads, and validate attaches an error to each row that may not be sent back instead of throwing,
 * so every row in the batch is checked. A row passes the status test when it is saved, or when it
 * is audited with a pay state of TF or PS. A passing row is then refused if it is already bit back
 * or if a pay state change is still pending.
 */
package kd.tmc.bei.business.validate.banktrans;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.bei.common.helper.PayStateUpdateHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.service.ebservice.errorcode.BankAgentErrorCode;

public class BankTransBitBackValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// Builds on the parent's field list so that fields used by inherited checks stay loaded.
		List<String> selector = super.getSelector();
		selector.add("billstatus");
		selector.add("paystate");
		selector.add("isupdatingstatus");
		selector.add("isbitback");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject info = data.getDataEntity();
            String billstatus = info.getString("billstatus");
            String bankPayState = info.getString("paystate");

            // && binds tighter than ||, so a SAVE bill passes whatever its pay state, while an
            // AUDIT bill passes only with TF or PS; e.g. AUDIT with TS gives false and gets the
            // first message.
            boolean canBitBack = (BeBillStatusEnum.TF.getValue().equals(bankPayState) || BeBillStatusEnum.PS.getValue().equals(bankPayState)) && BillStatusEnum.AUDIT.getValue().equals(billstatus) || BillStatusEnum.SAVE.getValue().equals(billstatus);

            if (!canBitBack) {
                addMessage(data, ResManager.loadKDString("只有“暂存”、“交易失败”或“部分失败”的单据才能打回。", "BankTransBitBackValidator_0",
                        "tmc-bei-business", new Object[0]), ErrorLevel.Error);
            } else {
                if (info.getBoolean("isbitback")){
                    addMessage(data, ResManager.loadKDString("单据已打回，不能再次打回。", "BankTransBitBackValidator_1",
                            "tmc-bei-business", new Object[0]), ErrorLevel.Error);
                }
                // This check runs whether or not isbitback was set, so one row can collect both
                // errors.
                boolean isUpdatingStatus = PayStateUpdateHelper.isUpdatingStatus(info, info.getDataEntityType().getName());
                if(isUpdatingStatus){
                    this.addErrorMessage(data, new BankAgentErrorCode().BANKPAYSTATE_ISUPDATINGSTATUS_REPAY().getMessage());
                }
            }
        }
	}

}
