/*
 * Blocks recording for any receipt transaction detail whose claim notice bill number is filled in,
 * and names the record's bill number in the message.
 */
package kd.tmc.bei.business.validate.detail;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 收款认领校验插件
 */
public class RecAutoMatchScheduleValidator extends AbstractTmcBizOppValidator {
	@Override
	public List<String> getSelector() {
		// claimnoticebillno drives the check, and billno fills the %s placeholder of the message.
		List<String> selector = super.getSelector();
		selector.add("claimnoticebillno");
		selector.add("billno");
		return selector;
	}

	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		for(ExtendedDataEntity extendDetailData:extendedDataEntities) {
			DynamicObject info = extendDetailData.getDataEntity();
			//如果交易明细单已存在通知认领单,则不能认领
			if(EmptyUtil.isNoEmpty(info.getString("claimnoticebillno"))){
				// Only a non-empty value fails; null or empty passes, and each offending record
				// gets its own message.
				this.addErrorMessage(extendDetailData,
						String.format(ResManager.loadKDString("交易明细编号：%s已进行通知认领，不能入账。", "RecAutoMatchScheduleValidator_0", "tmc-bei-business", new Object[0]),
						info.getString("billno")));
			}
		}
	}

}
