/*
 * Bit-back operation for bank payment bills that are in payment. process first moves the bills to
 * bit-back status with one conditional SQL update. Only if every bill matched does it run the
 * bit-back operation on each upstream source bill, set the bit-back fields and save the bills.
 * execSrcBillBitBack picks the upstream entity from srcbilltype and turns a failed upstream result
 * into a business exception.
 */
package kd.tmc.bei.business.opservice.bankpay;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.opservice.forcequery.ForceQueryService;
import kd.tmc.bei.common.constants.DBRouteConst;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 付款中 银行付款单-打回操作服务
 * 
 */
public class BankPayingBitBackService extends ForceQueryService {

	@Override
	public List<String> getSelector() {
		// Adds the bit-back fields isbitback, bitbackopinion and payunique to the parent's fields;
		// several names, such as billstatus and sourcebillid, are added twice.
		List<String> lst = super.getSelector();
		lst.add("isbitback");
		lst.add("bitbackopinion");
		lst.add("billstatus");
		lst.add("sourcebillid");
		lst.add("payunique");
		lst.add("srcbilltype");
		lst.add("isupdatestate");
		lst.add("billno");
		lst.add("billstatus");
		lst.add("srcbillno");
		lst.add("company");
		lst.add("payeeacct");
		lst.add("isrefund");
		lst.add("submittime");
		lst.add("accountbank");
		lst.add("serialnumber");
		lst.add("bankreturnmsg");
		lst.add("batchseqid");
		lst.add("sourcebillid");
		lst.add("statementrefno");
		lst.add("currency");
		lst.add("paytime");
		lst.add("returntime");
		// 收款方行信息
		lst.add("incomeradds");
		lst.add("incomeswiftcode");
		lst.add("incomebankcode");
		lst.add("istranspay");
		lst.add("usecn");
		lst.add("excontract");
		lst.add("payerfeeaccno");
		lst.add("paymentmethod");
		lst.add("servicelevel");
		lst.add("transremarks");
		lst.add("proxyaccno");
		lst.add("proxyaccname");
		lst.add("proxybankcountry");
		lst.add("proxybankarea");
		lst.add("proxyswiftcode");
		lst.add("proxybankname");
		lst.add("proxybankadds");
		lst.add("deliverymethod");
		lst.add("chequetype");
		lst.add("chequeusage");
		lst.add("payerfeetype");
		lst.add("payerfeecurrency");
		lst.add("tolexchangerate");
		lst.add("srcbilltype");
		lst.add("netbankacct");
		// 关联付款
		lst.add("islinkpay"); // 是否关联支付
		lst.add("parentacctbank"); // 账户行/Party
		lst.add("childacctbank"); // 账户行/Party
		return lst;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		// The table comes from the first bill's type alias, so all bills must share one type, and
		// an empty array throws ArrayIndexOutOfBoundsException.
		String tableName = dataEntities[0].getDynamicObjectType().getAlias();
		// Primary keys are cast to Long; a key of any other type throws ClassCastException.
		List<Long> idList = Arrays.stream(dataEntities).map(o -> (Long) o.getPkValue()).collect(Collectors.toList());
		// The ids are written into the SQL text and the statuses are bound. A row changes only if
		// it is audited with bank state TF, or saved with bank state OP.
		String sql = "update " + tableName + " set fbillstatus = ? where fid in (" + TmcBusinessBaseHelper.idListToString(idList)
				+ ") and ((fbillstatus = ? and fbankpaystate = ?) or (fbillstatus = ? and fbankpaystate = ?))";
		int[] updatedRows = DB.executeBatch(DBRouteConst.TMC, sql, Collections.singletonList(
				new Object[] { BillStatusEnum.BIT_BACK.getValue(), BillStatusEnum.AUDIT.getValue(), BeBillStatusEnum.TF.getValue(),
						BillStatusEnum.SAVE.getValue(), BeBillStatusEnum.OP.getValue() }));
		// With one parameter set the batch returns one count, and it must equal the number of ids.
		// Example: 3 bills of which 2 qualify give a count of 2, not 3, so the exception below is
		// thrown.
		if (updatedRows.length >= 1 && updatedRows[0] == idList.size()) {
			String bitBackOpinion = this.getOperationVariable().get("bitbackopinion");
			for (DynamicObject info : dataEntities) {
				// 调用上游打回
				this.execSrcBillBitBack(info, bitBackOpinion);
				info.set("isbitback", "1");
				info.set("bitbackopinion", bitBackOpinion);
				info.set("payunique", info.getPkValue());
				info.set("billstatus", BillStatusEnum.BIT_BACK.getValue());
				// The current user id must parse as a long, or Long.valueOf throws
				// NumberFormatException.
				String userID = RequestContext.get().getUserId();
				info.set("bitbacker", Long.valueOf(userID));
				info.set("bitbacktime", new Date());
			}
			// Saves all bills in one call, after every upstream call has succeeded.
			SaveServiceHelper.save(dataEntities);
		} else {
			throw new KDBizException(
					ResManager.loadKDString("只有暂存或者交易失败的银行付款单才可以打回。", "BankPayingBitBackValidator_1", "tmc-bei-business", new Object[0])); //$NON-NLS-1$
		}
	}

	/**
	 * 调用上游打回
	 */
	private void execSrcBillBitBack(DynamicObject info, String bitBackOpinion) {
		// Any source type other than ifm_transhandlebill is sent to cas_paybill.
		String transBillName = "cas_paybill";
		if ("ifm_transhandlebill".equals(info.getString("srcbilltype"))) {
			transBillName = "ifm_transhandlebill";
		}
		OperateOption operateOption = OperateOption.create();
		operateOption.setVariableValue("isbitback", "1");
		operateOption.setVariableValue("bitbackopinion", bitBackOpinion);
		// The upstream bill is found by sourcebillid and gets the bit-back flag and the same
		// opinion through the option variables.
		OperationResult operationResult = TmcOperateServiceHelper.execOperate("bitback", transBillName, new Long[] { info.getLong("sourcebillid") },
				operateOption, true);
		if (!operationResult.isSuccess()) {
			throw new KDBizException(ResManager.loadKDString("执行上游打回操作异常：%s", "BankPayingBitBackValidator_3", "tmc-bei-business", new Object[] { operationResult.getMessage() })); // $NON-NLS-1$
		}
	}
}
