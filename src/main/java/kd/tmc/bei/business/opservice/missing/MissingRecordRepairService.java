/*
 * Operation service for missing-record repair. getSelector adds the account, date, currency,
 * correction type, try count and check fields to the loaded data. process keeps only the rows
 * whose account is set up with a bank interface (direct connection) and passes them to
 * BalanceCheckErrorHelper.repairMissingRecord. Any error it returns makes the operation fail.
 */
package kd.tmc.bei.business.opservice.missing;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.helper.BalanceCheckErrorHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 漏单检测修复操作处理适配器
 */
public class MissingRecordRepairService extends AbstractTmcBizOppService {

	private static final Log logger = LogFactory.getLog(MissingRecordRepairService.class);

	@Override
	public List<String> getSelector() {
		List<String> sic = super.getSelector();
		sic.add("accountbank");
		sic.add("bizdate");
		sic.add("currency");
		sic.add("correcttype");
		sic.add("trynum");
		sic.add("checkresult");
		sic.add("checktype");
		return sic;
	}

	public void process(DynamicObject[] dataEntities) throws KDException {
		// 只处理直连数据
		Set<Long> accountIds = Arrays.stream(dataEntities).map(t -> t.getDynamicObject("accountbank").getLong("id")).collect(Collectors.toSet());

		// Of the accounts on the selected rows, only those in am_accountbank with
		// issetbankinterface equal to "1" are returned.
		Set<Long> directAccountIds = QueryServiceHelper.query("am_accountbank", "id", new QFilter("issetbankinterface", "=", "1").and("id", "in", accountIds).toArray())
				.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());

		// Example: if rows use accounts 1 and 2 and only account 2 has a bank interface, only the
		// rows for account 2 are repaired.
		List<DynamicObject> dataList = Arrays.stream(dataEntities).filter(t -> directAccountIds.contains(t.getDynamicObject("accountbank").getPkValue())).collect(Collectors.toList());

		// When no row has a direct-connection account, the operation still reports success and
		// nothing is repaired.
		if (CollectionUtils.isEmpty(dataList)) {
			logger.info("no bankinterface account exist");
			this.operationResult.setSuccess(true);
			return;
		}

		List<OperateErrorInfo> errorInfoList = BalanceCheckErrorHelper.repairMissingRecord(dataList.toArray(new DynamicObject[0]));

		// Errors from the repair are attached to the result as a whole and marked not to be shown
		// as a message, so the operation fails without a popup.
		if (!CollectionUtils.isEmpty(errorInfoList)) {
			this.operationResult.setSuccess(false);
			this.operationResult.setAllErrorInfo(errorInfoList);
			this.operationResult.setShowMessage(false);
		}else {
			this.operationResult.setSuccess(true);
		}

	}
}
