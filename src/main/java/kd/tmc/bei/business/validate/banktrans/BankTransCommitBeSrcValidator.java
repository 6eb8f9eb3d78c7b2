/*
 * Before a bank transfer is committed to bank-enterprise processing, checks that each row's
 * upstream bill still exists and has billstatus P. It gathers the source ids of all rows and runs
 * one query for those ids that are in that status. It then flags each row whose source id is
 * missing from the result.
 */
package kd.tmc.bei.business.validate.banktrans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class BankTransCommitBeSrcValidator extends AbstractTmcBizOppValidator{

	@Override
	public List<String> getSelector() {
		// Starts a fresh list rather than the parent's, so only the two source fields are
		// requested.
		List<String> selectors = new ArrayList<>();

		selectors.add("sourcebillid");
		selectors.add("sourcetype");

		return selectors;
	}

	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		List<Long> srcIdList = Arrays.stream(dataEntity).map(ExtendedDataEntity::getDataEntity).map(o -> o.getLong("sourcebillid")).collect(Collectors.toList());
		// 获取状态为银企处理中且id为传入源单id的上游单据
		QFilter srcIdFilter = new QFilter("id", "in", srcIdList);
		QFilter srcStatusFilter = new QFilter("billstatus", "=", "P");
		// The source form is read from the first row alone, so every row's id is looked up in that
		// one form.
		String srcBillType = dataEntity[0].getDataEntity().getString("sourcetype");
		DynamicObjectCollection legalIdCol = QueryServiceHelper.query(srcBillType, "id", new QFilter[] {srcIdFilter, srcStatusFilter});
		// A set gives a quick membership test per row, and duplicate source ids collapse to one
		// entry.
		Set<Long> legalIdSet = legalIdCol.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
		for (ExtendedDataEntity data : dataEntity) {
			DynamicObject info = data.getDataEntity();
			long sourceBillId = info.getLong("sourcebillid");
			if (!legalIdSet.contains(sourceBillId)) {
				addErrorMessage(data, ResManager.loadKDString("上游付款单据不存在或状态不为银企处理中, 不能提交银企。", "BankPayService_0", "tmc-bei-business" , new Object[0]));
            }
        }

    }
}
