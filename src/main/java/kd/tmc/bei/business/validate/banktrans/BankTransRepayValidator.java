/*
 * Guards failure repay on bank transfer bills. Unlike the other row checks, it throws
 * KDBizException on the first bad row, which ends validation for the whole batch. Later rows are
 * not checked, and only one message surfaces. A row must be audited, must have pay state TF or PS,
 * and must have no pending pay state change, tested in that order.
 */
package kd.tmc.bei.business.validate.banktrans;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.tmc.bei.common.helper.PayStateUpdateHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.service.ebservice.errorcode.BankTransErrorCode;

public class BankTransRepayValidator extends AbstractTmcBizOppValidator {

	@Override
    public List<String> getSelector() {
		// Extends the parent's list with header fields and with the entry fields such as status,
		// transamt, subacct and sourceentryid, so all of them are loaded with the bill.
		List<String> lst = super.getSelector();
		lst.add("paystate");
		lst.add("isupdatingstatus");
		lst.add("billstatus");
		lst.add("billstatus");
		lst.add("billno");
		lst.add("company");
		lst.add("bizdate");
		lst.add("isbitback");
		lst.add("accountbank");
		lst.add("currency");
		lst.add("actcount");
		lst.add("actamount");
		lst.add("paystate");
		lst.add("sourcebillid");
		lst.add("serialnumber");
		lst.add("bankcheckflag");
		lst.add("submittime");
		lst.add("entrys");

		lst.add("status");
		lst.add("transamt");
		lst.add("subacct");
		lst.add("sourceentryid");
		lst.add("bankreturnmsg");
		lst.add("bankcheckflag");
		lst.add("amount");
		return lst;
    }

	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

		ErrorCode BANKPAYSTATE_CANNOT_REPAY = new BankTransErrorCode().BANKPAYSTATE_CANNOT_REPAY();
		ErrorCode BANKPAYSTATE_ISUPDATINGSTATUS_REPAY = new BankTransErrorCode().BANKPAYSTATE_ISUPDATINGSTATUS_REPAY();

		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject info = data.getDataEntity();
			String billstatus = info.getString("billstatus");
			// 判断单据状态(已审核)
			if (!BillStatusEnum.AUDIT.getValue().equals(billstatus)) {
				// The message fills %s with the name BillStatusEnum.getName gives for the current
				// status, so the user sees which status blocked the repay.
				throw new KDBizException(String.format(
						ResManager.loadKDString("%s状态的单据不能进行失败重付。", "BankTransRepayValidator_0",
								"tmc-bei-business", new Object[0]),
						BillStatusEnum.getName(billstatus)));
			}
			String payStatus = info.getString("paystate");
			// 判断单据的付款状态(交易失败，部分失败)
			Object[] validStatusArr = {BeBillStatusEnum.TF.getValue(), BeBillStatusEnum.PS.getValue()};
			// Any value outside TF and PS is rejected here, including a null pay state.
			if (!Arrays.asList(validStatusArr).contains(payStatus)) {
				throw new KDBizException(BANKPAYSTATE_CANNOT_REPAY);
			}
			// Reached only after both status tests pass, so a bill with a wrong status never
			// triggers this lookup.
			boolean isUpdatingStatus = PayStateUpdateHelper.isUpdatingStatus(info, info.getDataEntityType().getName());
			if(isUpdatingStatus){
				throw new KDBizException(BANKPAYSTATE_ISUPDATINGSTATUS_REPAY);
			}
		}
	}

}
