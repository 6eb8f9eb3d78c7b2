/*
 * Allows commit to bank-enterprise only when the bill is audited and every entry line has status
 * OP. Both problems are reported as row errors, so one bill can receive both messages.
 */
package kd.tmc.bei.business.validate.banktrans;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.service.ebservice.errorcode.BankAgentErrorCode;

public class BankTransCommitBeValidator extends AbstractTmcBizOppValidator{

	@Override
	public List<String> getSelector() {
		List<String> selectors = new ArrayList<>();

		selectors.add("billstatus");
		selectors.add("status");

		return selectors;
	}

	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		// The error codes are built once, outside the loop, and reused for every row.
		ErrorCode BILLSTATUS_CANNOT_SUBMIT = new BankAgentErrorCode().BILLSTATUS_CANNOT_SUBMIT();
		ErrorCode STATUS_CANNOT_COMMIT = new BankAgentErrorCode().STATUS_CANNOT_COMMIT();
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject info = data.getDataEntity();
			String billStatus = info.getString("billstatus");
			if (! BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
				addErrorMessage(data, BILLSTATUS_CANNOT_SUBMIT.getMessage());
			}
			// An empty entry collection passes the line check with no message.
			DynamicObjectCollection entrys = info.getDynamicObjectCollection("entrys");
			for (DynamicObject entry : entrys){
				String status = entry.getString("status");
				if(!BeBillStatusEnum.OP.getValue().equals(status)){
					addErrorMessage(data, STATUS_CANNOT_COMMIT.getMessage());
					// Stops at the first non-OP line, so a bill gets the entry error at most once
					// however many lines fail.
					break;
				}
			}
		}
	}
}
