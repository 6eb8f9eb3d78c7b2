/*
 * Allows pre-matching only for transaction details whose receredtype equals the unrecorded enum
 * value, and adds one error for each other record.
 */
package kd.tmc.bei.business.validate.detail;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.bei.common.enums.ReceredTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @description 收付款匹配校验器
 */
public class RecPayRuleMatchValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// receredtype is added to the inherited fields because the check below reads it.
		List<String> selector = super.getSelector();
		selector.add("receredtype");
		return selector;
	}

	public void validate(ExtendedDataEntity[] extendDetailDatas) throws KDBizException {
		for(ExtendedDataEntity extendDetailData:extendDetailDatas) {
			DynamicObject dataEntity = extendDetailData.getDataEntity();
			// The enum value is the receiver of equals, so a null or blank receredtype fails too
			// and is reported like any other state.
			if(!ReceredTypeEnum.UNRECERED.getValue().equals(dataEntity.getString("receredtype"))) {
				this.addErrorMessage(extendDetailData, ResManager.loadKDString("只有“待入账”状态的交易明细才能进行预匹配操作。",
						"RecPayRuleMatchValidator_0", "tmc-bei-business", new Object[0]));
			}
		}
	}



}
