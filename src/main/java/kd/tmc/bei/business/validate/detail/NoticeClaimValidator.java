/*
 * Rejects notify-to-claim for transaction details that are already recorded or that already have a
 * claim notice. It first gathers the primary keys of all selected records as strings. It then runs
 * one query for cas_claimcenterbill rows whose sourceid is among them and checks each record
 * against both rules, so one record can collect both messages.
 */
package kd.tmc.bei.business.validate.detail;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.common.enums.ReceredTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @description 通知认领校验器
 */
public class NoticeClaimValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// Appends receredtype to the inherited field list because validate reads it.
		List<String> selector = super.getSelector();
		selector.add("receredtype");
		return selector;
	}

	public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
		//直接就是入账状态，不可通知认领
		Set<String> ids = Arrays.stream(dataEntities).map(d->String.valueOf(d.getDataEntity().getPkValue())).
				collect(Collectors.toSet());
		// One batched query covers the whole selection instead of one query per record; ids is a
		// set, so repeated keys collapse to one.
		DynamicObjectCollection claimNoticeBills = QueryServiceHelper.query("cas_claimcenterbill",
				"id, sourceid", new QFilter[]{new QFilter("sourceid","in", ids)});
		Set<Object> noticeIds = claimNoticeBills.stream().map(o -> o.get("sourceid")).collect(Collectors.toSet());
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject transDetail = dataEntity.getDataEntity();
			if(StringUtils.equals(ReceredTypeEnum.RECERED.getValue(), transDetail.getString("receredtype"))){
				String msg = ResManager.loadKDString("已入账数据不能通知认领。", "NoticeClaimValidator_0", "tmc-bei-business", new Object[0]);
				this.addErrorMessage(dataEntity, msg);
			}
			// The record's key, rendered as a string, is tested against the sourceid values
			// collected above.
			if(noticeIds.contains(String.valueOf(transDetail.getPkValue()))){
				String msg = ResManager.loadKDString("已被通知认领数据不能重复通知认领。", "NoticeClaimValidator_1", "tmc-bei-business", new Object[0]);
				this.addErrorMessage(dataEntity, msg);
			}
		}
	}
}
