/*
 * Decides whether an exception transaction detail may be deleted by running ten independent checks
 * on each record. Each check passes a predicate that describes the allowed state, plus a message.
 * processValidate reads the record and adds the message when the predicate is false. No check
 * stops the others, so one record can collect several messages.
 */
package kd.tmc.bei.business.validate.detail;

import java.util.List;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.bei.common.enums.ReceredTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

import org.apache.commons.lang3.StringUtils;

/**
 *@description 删除异常交易明细插件
 */
public class TransDetailErrorDeleteValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// Lists every flag and field the predicates below read, added to the inherited fields.
		List<String> selector = super.getSelector();
		selector.add("isdowntobankstate");
		selector.add("isdownbankjournal");
		selector.add("receredtype");
		selector.add("ismatchereceipt");
		selector.add("claimnoticebillno");
		selector.add("istransdown");
		selector.add("istransup");
		selector.add("isbankwithholding");
		selector.add("isreced");
		selector.add("errortype");
		return selector;
	}

	public void validate(ExtendedDataEntity[] extendDetailDatas) throws KDBizException {
		for(ExtendedDataEntity extendDetailData:extendDetailDatas){
			// Each boolean flag must be false to pass; the negation turns a set flag into a failed
			// predicate.
			processValidate(extendDetailData, t->!t.getBoolean("isdowntobankstate")
					, ResManager.loadKDString("交易明细已下载到银行对账单，不允许删除。", "TransDetailErrorDeleteValidator_0", "tmc-bei-business", new Object[0]));
			processValidate(extendDetailData, t->!t.getBoolean("isdownbankjournal")
					, ResManager.loadKDString("交易明细已下载到银行日记账，不允许删除。", "TransDetailErrorDeleteValidator_1", "tmc-bei-business", new Object[0]));
			// The recording status must equal the unrecorded value exactly, so null fails.
			processValidate(extendDetailData, t->ReceredTypeEnum.UNRECERED.getValue().equals(t.getString("receredtype"))
					, ResManager.loadKDString("交易明细已入账，不允许删除。", "TransDetailErrorDeleteValidator_2", "tmc-bei-business", new Object[0]));

			processValidate(extendDetailData, t->!t.getBoolean("ismatchereceipt")
					, ResManager.loadKDString("交易明细已匹配电子回单，不允许删除。", "TransDetailErrorDeleteValidator_3", "tmc-bei-business", new Object[0]));
			// Blank means null, empty or whitespace-only, and any of these passes.
			processValidate(extendDetailData, t-> StringUtils.isBlank(t.getString("claimnoticebillno"))
					, ResManager.loadKDString("收款认领通知不为空。", "TransDetailErrorDeleteValidator_4", "tmc-bei-business", new Object[0]));

			processValidate(extendDetailData, t->!t.getBoolean("istransdown")
					, ResManager.loadKDString("交易明细已标识为银行下拨，不允许删除。", "TransDetailErrorDeleteValidator_5", "tmc-bei-business", new Object[0]));

			processValidate(extendDetailData, t->!t.getBoolean("istransup")
					, ResManager.loadKDString("银行上划不为否。", "TransDetailErrorDeleteValidator_6", "tmc-bei-business", new Object[0]));

			processValidate(extendDetailData, t->!t.getBoolean("isbankwithholding")
					, ResManager.loadKDString("银行代扣不为否。", "TransDetailErrorDeleteValidator_7", "tmc-bei-business", new Object[0]));

			processValidate(extendDetailData, t->!t.getBoolean("isreced")
					, ResManager.loadKDString("是否接收不为否。", "TransDetailErrorDeleteValidator_8", "tmc-bei-business", new Object[0]));

			// Only an errortype of exactly "D" passes; other values and null fail.
			processValidate(extendDetailData, t->"D".equals(t.getString("errortype"))
					, ResManager.loadKDString("异常标识不为删除异常。", "TransDetailErrorDeleteValidator_9", "tmc-bei-business", new Object[0]));}
	}

	/**
	 * The predicate returns true when the record is acceptable, so the message is added only on
	 * false; the entity is read from the wrapper on each call.
	 */
	private void processValidate(ExtendedDataEntity extendDetailData, Predicate<DynamicObject> predicate,
								 String tip){
		DynamicObject dataEntity = extendDetailData.getDataEntity();
		if(!predicate.test(dataEntity)){
			this.addErrorMessage(extendDetailData, tip);

		}
	}
}
