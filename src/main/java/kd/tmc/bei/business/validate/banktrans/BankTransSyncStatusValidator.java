/*
 * Decides which audited bank transfer bills may have their pay state synced again. Bills that are
 * not audited each get a row error. So do bills whose pay state is OP, TF, TS, OF or SF, and each
 * of these states has its own message. Any other pay state passes unless a pay state change is
 * still pending, and the operation option isvalidate can turn that last lookup off. Errors are
 * attached per row, so the whole batch is checked.
 */
package kd.tmc.bei.business.validate.banktrans;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.bei.common.helper.PayStateUpdateHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BankTransSyncStatusValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("billstatus");
		selector.add("paystate");
		selector.add("isupdatingstatus");
        return selector;
    }

	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject info = data.getDataEntity();
			// Read as a raw Object; the equals test succeeds only when the stored value is the
			// matching string.
			Object billStatus = info.get("billstatus");
			if(!BillStatusEnum.AUDIT.getValue().equals(billStatus)){
				addMessage(data, ResManager.loadKDString("只有已审核的单据才能同步付款状态。", "BankTransSyncStatusValidator_0",
								"tmc-bei-business", new Object[0]), ErrorLevel.Error);
			}else{
				// Only pay states outside the five rejected ones below reach the final else branch
				// and its pending-change lookup.
				String status = info.getString("paystate");
				if(BeBillStatusEnum.OP.getValue().equals(status)) {
					addMessage(data, ResManager.loadKDString("准备提交状态不允许同步状态。", "BankTransSyncStatusValidator_1",
									"tmc-bei-business", new Object[0]), ErrorLevel.Error);
				}else if(BeBillStatusEnum.TF.getValue().equals(status)){
					addMessage(data, ResManager.loadKDString("交易失败，不允许再次同步状态。", "BankTransSyncStatusValidator_2",
									"tmc-bei-business", new Object[0]), ErrorLevel.Error);
				}else if(BeBillStatusEnum.TS.getValue().equals(status)){
					addMessage(data, ResManager.loadKDString("交易成功，不能再次同步状态。", "BankTransSyncStatusValidator_3",
									"tmc-bei-business", new Object[0]), ErrorLevel.Error);
				}else if (status.equals(BeBillStatusEnum.OF.getValue())) {
					addMessage(data, ResManager.loadKDString("银企异常，不允许再次同步状态。", "BankTransSyncStatusValidator_5",
									"tmc-bei-business", new Object[0]), ErrorLevel.Error);
				}else if (status.equals(BeBillStatusEnum.SF.getValue())) {
					addMessage(data, ResManager.loadKDString("提交失败，不允许再次同步状态。", "BankTransSyncStatusValidator_8",
									"tmc-bei-business", new Object[0]), ErrorLevel.Error);
				}else {
					//是否需要操作校验
					OperateOption option = this.getOption();
					// Defaulting to "true" means the lookup stays on when the option is absent.
					String validate = option.getVariableValue("isvalidate", "true");
					// Only the exact value "false" skips the pending-change lookup; e.g. "False"
					// or "no" still run it.
					if (!(EmptyUtil.isNotEmpty(validate) &&
							StringUtils.equals(validate, "false"))) {
						boolean isUpdatingStatus = PayStateUpdateHelper.isUpdatingStatus(info, info.getDataEntityType().getName());
						if (isUpdatingStatus) {
							addMessage(data, ResManager.loadKDString("选择记录包含未审核完成的付款状态变更单。", "BankTransSyncStatusValidator_4",
									"tmc-bei-business", new Object[0]), ErrorLevel.Error);
						}
					}
				}
			}

		}
	}



}
