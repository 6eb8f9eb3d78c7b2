/*
 * Picks and builds the electronic-banking service object for a bill or a query and returns it as
 * an IEBService typed with the result the caller expects. Payment, payment-query and status-update
 * requests are routed by the entity name of the bill's dynamic object type. The overloads that
 * take a bill plus one entry always build the transfer-up variant. Detail, balance, receipt,
 * login-list, account-sync, electronic-balance, statement and balance-reconciliation requests each
 * map straight to one service built from the given argument. The factory keeps no state, each call
 * returns a new service instance, and an unknown entity name ends in a KDBizException.
 */
package kd.tmc.bei.business.ebservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.bei.business.ebservice.service.acct.BankAcctSyncService;
import kd.tmc.bei.business.ebservice.service.acct.GetLoginListService;
import kd.tmc.bei.business.ebservice.service.detail.BatchBalanceService;
import kd.tmc.bei.business.ebservice.service.detail.DetailQueryService;
import kd.tmc.bei.business.ebservice.service.detail.ELecStatementService;
import kd.tmc.bei.business.ebservice.service.detail.ElecBalanceMatchService;
import kd.tmc.bei.business.ebservice.service.detail.ElecBalanceQueryService;
import kd.tmc.bei.business.ebservice.service.detail.ElecReceiptService;
import kd.tmc.bei.business.ebservice.service.elecacc.ElecBalanceAccCommitBeService;
import kd.tmc.bei.business.ebservice.service.elecacc.ElecBalanceAccFeedBackService;
import kd.tmc.bei.business.ebservice.service.elecacc.ElecBalanceAccQueryService;
import kd.tmc.bei.business.ebservice.service.elecacc.ElecBalanceAccSyncService;
import kd.tmc.bei.business.ebservice.service.pay.BankAgentPayService;
import kd.tmc.bei.business.ebservice.service.pay.BankPayService;
import kd.tmc.bei.business.ebservice.service.pay.BankTransDownPayService;
import kd.tmc.bei.business.ebservice.service.pay.BankTransUpPayService;
import kd.tmc.bei.business.ebservice.service.query.BankAgentQueryService;
import kd.tmc.bei.business.ebservice.service.query.BankLinkPayQueryService;
import kd.tmc.bei.business.ebservice.service.query.BankPayQueryService;
import kd.tmc.bei.business.ebservice.service.query.BankTransDownQueryService;
import kd.tmc.bei.business.ebservice.service.query.BankTransUpQueryService;
import kd.tmc.bei.business.ebservice.service.update.BankAgentUpdateService;
import kd.tmc.bei.business.ebservice.service.update.BankPayUpdateService;
import kd.tmc.bei.business.ebservice.service.update.BankTransDownUpdateService;
import kd.tmc.bei.business.ebservice.service.update.BankTransUpUpdateService;
import kd.tmc.bei.business.opservice.param.BalanceReconciliationParam;
import kd.tmc.bei.business.opservice.param.ElecBalanceAccQueryParam;
import kd.tmc.bei.business.opservice.param.ElecBalanceQueryParam;
import kd.tmc.bei.business.opservice.param.ElecStatementPram;
import kd.tmc.bei.business.opservice.param.QueryBalanceReconciliationParam;
import kd.tmc.bei.business.opservice.param.UpdateBalanceReconciliationParam;
import kd.tmc.bei.business.opservice.queryinfo.BalanceQueryInfo;
import kd.tmc.bei.business.opservice.queryinfo.ReceiptQueryInfo;
import kd.tmc.bei.business.opservice.result.BalanceResult;
import kd.tmc.bei.business.opservice.result.ELecStatementResult;
import kd.tmc.bei.business.opservice.result.ElecBalanceResult;
import kd.tmc.bei.business.opservice.result.ElecReceiptResult;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.fbp.service.ebservice.bean.DetailQueryInfo;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBGetLoginListResult;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.service.IEBService;

public class EBServiceFactory {
	
	/**
	 * 通过传入付款单，获取对应的付款服务
	 * @param dataList 付款单
	 * @return 付款服务
	 */
	public static IEBService<List<SyncStatusInfo>> getPayService(List<DynamicObject> dataList, boolean isBankPay) {
		
		// Only the first bill's type decides the service for the whole list. The list must
		// therefore be non-empty, since get(0) throws on an empty list, and it is expected to hold
		// bills of a single entity type. The list and the isBankPay flag are passed on unchanged.
		String entityName = dataList.get(0).getDynamicObjectType().getName();
		
		switch (entityName) {
			case "bei_bankagentpay":
				return new BankAgentPayService(dataList, isBankPay);
			case "bei_bankpaybill":
				return new BankPayService(dataList, isBankPay);
			case "bei_banktransdownbill":
				return new BankTransDownPayService(dataList, isBankPay);
			default:
				// Any other entity name, including "bei_banktransupbill", is rejected here. The
				// localized text comes from resource key EBServiceFactory_0, and the entity name
				// is substituted for %s.
				throw new KDBizException(String.format(ResManager.loadKDString("不支持的业务类型%s。", "EBServiceFactory_0", "tmc-bei-business", new Object[0]), entityName));
		}
	}

	/**
	 * 通过传入上划单及分录，获取对应的付款服务
	 * @param data 上划单
	 * @return 付款服务
	 */
	public static IEBService<List<SyncStatusInfo>> getPayService(DynamicObject data, DynamicObject entry, boolean isBankPay) {
		// Builds the transfer-up payment service from the header and one entry without checking
		// the bill's entity name, so the caller decides when this overload applies.
		return new BankTransUpPayService(data, entry, isBankPay);
	}
	
	/**
	 * 通过传入付款单，获取对应的付款查询服务
	 * @param dataList 付款单
	 * @return 查询服务
	 */
	public static IEBService<EBResult> getQueryPayService(List<DynamicObject> dataList, boolean isForceQuery) {
		
		// As in getPayService, the first bill alone picks the query service, so the list must not
		// be empty. The isForceQuery flag is handed through untouched.
		String entityName = dataList.get(0).getDynamicObjectType().getName();
		
		switch (entityName) {
			case "bei_bankagentpay":
				return new BankAgentQueryService(dataList, isForceQuery);
			case "bei_bankpaybill":
				// For pay bills, the first bill's islinkpay flag splits the route. True gives the
				// link-pay query service for the whole list, and false gives the plain pay query
				// service. For example, a list whose first bill has islinkpay true goes entirely
				// to BankLinkPayQueryService, even if later bills have it false.
				if (dataList.get(0).getBoolean("islinkpay")){
					return new BankLinkPayQueryService(dataList, isForceQuery);
				}
				return new BankPayQueryService(dataList, isForceQuery);
			case "bei_banktransdownbill":
				return new BankTransDownQueryService(dataList, isForceQuery);
			default:
				// Same rejection and resource key as the other switches, so all three routing
				// methods report an unsupported type with identical wording.
				throw new KDBizException(String.format(ResManager.loadKDString("不支持的业务类型%s。", "EBServiceFactory_0", "tmc-bei-business", new Object[0]), entityName));
		}
	}

	/**
	 * 通过传入上划单及分录，获取对应的付款查询服务
	 * @param data 上划单
	 * @return 查询服务
	 */
	public static IEBService<EBResult> getQueryPayService(DynamicObject data, DynamicObject entry, boolean isForceQuery) {
		return new BankTransUpQueryService(data, entry, isForceQuery);
	}

	/**
	 * 通过传入付款单，获取对应的状态更新服务
	 * @param data 付款单
	 * @return 更新服务
	 */
	public static IEBService<EBResult> getUpdateService(DynamicObject data, Map<Long, String> updateStatusMap) {

		// Works on a single bill rather than a list, so there is no empty-list precondition, but
		// the type name must match one of the three cases below. The Long-keyed updateStatusMap is
		// passed to the chosen service as is.
		String entityName = data.getDynamicObjectType().getName();

		switch (entityName) {
			case "bei_bankagentpay":
				return new BankAgentUpdateService(data, updateStatusMap);
			case "bei_bankpaybill":
				return new BankPayUpdateService(data, updateStatusMap);
			case "bei_banktransdownbill":
				return new BankTransDownUpdateService(data, updateStatusMap);
			default:
				throw new KDBizException(String.format(ResManager.loadKDString("不支持的业务类型%s。", "EBServiceFactory_0", "tmc-bei-business", new Object[0]), entityName));
		}
	}

	/**
	 * 通过传入上划单及分录，获取对应的状态更新服务
	 * @param data 上划单
	 * @return 更新服务
	 */
	public static IEBService<EBResult> getUpdateService(DynamicObject data, DynamicObject entry, Map<Long, String> updateStatusMap) {
		// Always builds the transfer-up update service from the header and entry, whatever the
		// bill's type.
		return new BankTransUpUpdateService(data, entry, updateStatusMap);
	}
	
	/**
	 * 明细查询
	 */
	public static IEBService<TransDetailResult> getDetailQueryService(DetailQueryInfo queryInfo) {
		
		// This and the following query-style methods wrap their argument in a new service, and no
		// validation is done in this factory.
		return new DetailQueryService(queryInfo);
		
	}
	
	/**
	 * 批量查询余额
	 */
	public static IEBService<BalanceResult> getBatchBalanceService(BalanceQueryInfo queryInfo) {
		
		return new BatchBalanceService(queryInfo);
		
	}
	
	/**
	 * 电子回单下载
	 */
	public static IEBService<ElecReceiptResult> getElecReceiptService(ReceiptQueryInfo queryInfo) {
		
		return new ElecReceiptService(queryInfo);
		
	}
	
	/**
	 * 获取登录列表
	 */
	public static IEBService<EBGetLoginListResult> getLoginListService(DynamicObject bankAcct) {
		
		return new GetLoginListService(bankAcct);
		
	}
	
	/**
	 * 银企联账户信息同步（单条）
	 */
	public static IEBService<EBResult> syncBankAcct(DynamicObject bankAcct, boolean isDelete) {
		
		// The single-account and multi-account sync methods share BankAcctSyncService through its
		// two constructors, and isDelete is passed straight through.
		return new BankAcctSyncService(bankAcct, isDelete);	
		
	}
	
	/**
	 * 银企联账户信息同步（多条）
	 */
	public static IEBService<EBResult> syncBankAccts(List<DynamicObject> bankAccts, boolean isDelete) {
		
		return new BankAcctSyncService(bankAccts, isDelete);	
		
	}
	
	/**
	 * 银企联电子余额查询
	 */
	public static IEBService<ElecBalanceResult> getElecBalanceQueryService(ElecBalanceQueryParam queryInfo) {
		
		return new ElecBalanceQueryService(queryInfo);
		
	}
	
	/**
	 * 银企联电子余额匹配
	 */
	public static IEBService<ElecBalanceResult> getMatchElecBalanceService(DynamicObject elecBalanceBill, Boolean isMatch) {
		
		// isMatch is a boxed Boolean passed on as is, so a null value reaches the service
		// unchanged.
		return new ElecBalanceMatchService(elecBalanceBill, isMatch);
		
	}
	
	/**
	 * 电子对账单下载
	 */
	public static IEBService<ELecStatementResult> getElecStatementService(ElecStatementPram queryInfo) {
		
		return new ELecStatementService(queryInfo);
		
	}
	
	/**
	 * 余额对账查询
	 */
	public static IEBService<ElecBalanceResult> getElecBalanceAccQueryService(ElecBalanceAccQueryParam queryParam) {
		
		// Query, commit, feedback and result-sync for balance reconciliation all return
		// ElecBalanceResult, and each is built from its own parameter type.
		return new ElecBalanceAccQueryService(queryParam);
		
	}

	/**
	 * 余额对账提交
	 */
	public static IEBService<ElecBalanceResult> getElecBalanceAccCommitBeService(BalanceReconciliationParam commitBeParam){
		
		return new ElecBalanceAccCommitBeService(commitBeParam);
		
	}

	/**
	 * 余额对账反馈
	 */
	public static IEBService<ElecBalanceResult> getElecBalanceAccFeedBackService(UpdateBalanceReconciliationParam feedBackParam){
		return new ElecBalanceAccFeedBackService(feedBackParam);
	}

	/**
	 * 查询余额对账结果
	 */
	public static IEBService<ElecBalanceResult> getElecBalanceAccSyncService(QueryBalanceReconciliationParam queryParam){
		return new ElecBalanceAccSyncService(queryParam);
	}
	
}
