/*
 * Sends electronic balance reconciliation requests (commit, feedback, sync or query) to the bank
 * service, guarded by distributed locks on bank account numbers. excuteToAqapService groups bills
 * by bank category, currency number and yyyyMM period into one string key, then passes the account
 * numbers and bills under each key to dealAccRecordMapPart. For each key, dealAccRecordMapPart and
 * queryRecordMapPart lock the accounts and send only the locked ones, in batches of up to 1000.
 * They report bank errors through the OperationResult and release the acquired locks in a finally
 * block. Accounts whose lock request fails are logged and not sent in that run.
 */
package kd.tmc.bei.business.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.opservice.param.BalanceReconciliationParam;
import kd.tmc.bei.business.opservice.param.ElecBalanceAccQueryParam;
import kd.tmc.bei.business.opservice.param.QueryBalanceReconciliationParam;
import kd.tmc.bei.business.opservice.param.UpdateBalanceReconciliationParam;
import kd.tmc.bei.business.opservice.result.ElecBalanceResult;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 电子对账单-银企联架构-余额状态查询（对账分布式锁）
 */
public class ElecBalanceStateAccServiceHelper {
	
	private static final Log logger = LogFactory.getLog(ElecBalanceStateAccServiceHelper.class);
	
	/**
	 * 处理同步、提交、反馈余额状态
	 * @param dataEntities
	 * @param operationResult
	 * @param opKey
	 */
	public static void excuteToAqapService(DynamicObject[] dataEntities, OperationResult operationResult, String opKey) {
		Map<String, List<String>> recordMap = new HashMap<>(16);
		Map<String, List<DynamicObject>> recordIdMap = new HashMap<>(16);
		Map<String, DynamicObject> currencyMap = new HashMap<>(16);
		// Distinct bank ids let bd_finorginfo, which supplies each bank's category, be loaded in
		// one cached query rather than once per bill.
		Set<Object> bankSets = Arrays.stream(dataEntities).map(entity -> entity.getDynamicObject("accountbank")
				.getDynamicObject("bank").getPkValue()).collect(Collectors.toSet());
		QFilter qFilter = new QFilter("id", "in", bankSets);
		// Keyed by bank id. The lookup below reads bank_cate without a null check, so every bill's
		// bank needs a row here with a category set.
		Map<Object, DynamicObject> finOrgInfo = TmcDataServiceHelper.loadFromCache("bd_finorginfo", "id,bank_cate",
				qFilter.toArray());
		// The first grouping is by currency id and the period formatted as yyyyMM, so each group
		// shares one currency and one month. The bank category is split out per bill inside the
		// loop.
		Map<String, List<DynamicObject>> transBalanceMap = Arrays.stream(dataEntities)
				.collect(Collectors.groupingBy(item -> item.getDynamicObject("currency").getLong("id")
						+ "#" + DateUtils.formatString(item.getDate("period"), "yyyyMM")));
		for (List<DynamicObject> periodBills : transBalanceMap.values()) {
			// The first bill's currency and period stand for the whole group, which is valid
			// because the grouping key fixed both.
			DynamicObject currency = periodBills.get(0).getDynamicObject("currency");
			String currencyNum = currency.getString("number");
			// Keyed by currency number and keeps the first object seen; the consumers read the
			// number back from the record key to find the currency.
			if (!currencyMap.containsKey(currencyNum)) {
				currencyMap.put(currencyNum, currency);
			}
			Date month = periodBills.get(0).getDate("period");
			for (DynamicObject data : periodBills) {
				DynamicObject accountBank = data.getDynamicObject("accountbank");
				Object bankId = accountBank.getDynamicObject("bank").getPkValue();
				DynamicObject bankCgSetting = finOrgInfo.get(bankId);
				String bankCateNumber = bankCgSetting.getDynamicObject("bank_cate").getString("number");
				// The key has the form bankCategory;currencyNumber;yyyyMM. The consumers split it
				// on ';' and read parts 1 and 2, so this order must not change.
				String recordKey = bankCateNumber + ";" + currencyNum + ";" + DateUtils.formatString(month, "yyyyMM");
				// recordMap and recordIdMap are filled under the same key. This lets a bank error
				// for a key be traced back to the bills that produced its account numbers.
				List<String> accountNumbers = recordMap.getOrDefault(recordKey, new ArrayList<>(10));
				accountNumbers.add(accountBank.getString("bankaccountnumber"));
				recordMap.put(recordKey, accountNumbers);
				List<DynamicObject> billList = recordIdMap.getOrDefault(recordKey, new ArrayList<>(10));
				billList.add(data);
				recordIdMap.put(recordKey, billList);
			}
		}
		dealAccRecordMapPart(recordMap, currencyMap, operationResult, opKey, recordIdMap);
	}

	/**
	 * 处理recordMap按部分进行接口调用
	 * @param recordMap
	 * @param currencyMap
	 * @param operationResult
	 * @param opKey
	 * @param recordIdMap
	 */
	public static void dealAccRecordMapPart(Map<String, List<String>> recordMap,
			Map<String, DynamicObject> currencyMap, OperationResult operationResult, String opKey,
			Map<String, List<DynamicObject>> recordIdMap) {
		for (Map.Entry<String, List<String>> record : recordMap.entrySet()) {
			String bankCurrency = record.getKey();
			logger.info("银行类别#币别:" + bankCurrency);
			String[] split = bankCurrency.split(";");
			String currNumber = split[1];
			String monthStr = split[2];
			List<String> accountNumbers = record.getValue();
			// The lock scope is opKey plus the key, so requests only contend for the same
			// operation, bank category, currency and month. A value of true in the returned map
			// means that account's lock was acquired.
			Map<String, Boolean> request = MutexServiceHelper.batchRequest(
					accountNumbers, "bd_accountbanks", opKey + bankCurrency);
			List<String> requestIds = request.entrySet().stream()
					.filter(Map.Entry::getValue)
					.map(Map.Entry::getKey).collect(Collectors.toList());
			logger.info("申请到余额对账分布式锁:" + JSON.toJSONString(requestIds));
			List<String> requestFailIds = request.entrySet().stream()
					.filter(entry -> !entry.getValue())
					.map(Map.Entry::getKey).collect(Collectors.toList());
			logger.info("没申请到余额对账分布式锁:" + JSON.toJSONString(requestFailIds));
			try {
				//处理申请到分布式锁的部分
				List<String> dealList = request.entrySet().stream().filter(Map.Entry::getValue)
						.map(Map.Entry::getKey).collect(Collectors.toList());
				//按照固定的分片数量
				int partLimit = 1_000;
				// This is ceiling division. For example, 2500 locked accounts give (2500+999)/1000
				// = 3 parts of 1000, 1000 and 500 accounts. With no locked accounts there are 0
				// parts and no service call.
				int partCount = (dealList.size() + partLimit - 1) / partLimit;
				List<List<String>> accountParts = new ArrayList<>();
				// Page i skips i*1000 entries. The multiplication is done in long, so it cannot
				// overflow int.
				Stream.iterate(0, seed -> seed + 1).limit(partCount)
						.forEach(pageIndex -> accountParts.add(dealList.stream()
								.skip((long) pageIndex * partLimit).limit(partLimit)
								.collect(Collectors.toList())));
				for (List<String> accountPart : accountParts) {
					ElecBalanceResult result = execElecBalanceAccService(opKey, accountPart, currencyMap.get(currNumber), monthStr);
					// A non-blank error adds one Error entry, prefixed with billno, for every bill
					// under the key, not only for bills in the failing batch. If several batches
					// fail, each bill gets one entry per failure.
					if (result != null && EmptyUtil.isNotBlank(result.getErrMsg())) {
						List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
						List<DynamicObject> billList = recordIdMap.get(bankCurrency);
						for (DynamicObject bill : billList) {
							OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
							operateErrorInfo.setLevel(ErrorLevel.Error);
							operateErrorInfo.setMessage(bill.get("billno") + ":" + result.getErrMsg());
							operateErrorInfo.setPkValue(bill.getPkValue());
							allErrorInfo.add(operateErrorInfo);
						}
					}
				}
			} catch (Exception e) {
				// An exception marks the whole result failed and is rethrown as KDBizException,
				// which ends the loop over the remaining keys. The finally block still releases
				// this key's locks, and earlier keys have already released theirs.
				logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
				operationResult.setMessage(ExceptionUtils.getExceptionStackTraceMessage(e));
				operationResult.setSuccess(false);
				throw new KDBizException(e.getMessage());
			} finally {
				//释放申请到分布式锁的部分
				if (requestIds.size() > 0) {
					// Only the acquired ids are released, under the same scope string used for the
					// request, so locks held by other runs are left alone.
					MutexServiceHelper.batchRelease(requestIds, "bd_accountbanks", opKey + bankCurrency);
					logger.info("释放余额对账分布式锁:" + JSON.toJSONString(requestIds));
				}
			}
		}
	}

	/**
	 * 执行不同类型的对账列表处理
	 * 提交、反馈、同步
	 * @param opKey
	 * @param dealList
	 * @param currency
	 * @param monthStr
	 * @return
	 */
	private static ElecBalanceResult execElecBalanceAccService(String opKey, List<String> dealList, DynamicObject currency, String monthStr) {
		// An opKey that matches none of the three operations leaves the result null, and the
		// caller treats null as no error. The opKey values end in '_' because they are also
		// prefixed to the lock scope.
		ElecBalanceResult result = null;
		//对账提交
		if ("op_balancestate_submit_".equals(opKey)) {
			// The yyyyMM text taken from the key is parsed back into a Date for each of the three
			// request types.
			BalanceReconciliationParam commitBeParam = new BalanceReconciliationParam(dealList,
					currency, DateUtils.stringToDate(monthStr, "yyyyMM"),
					"Y");
			result = EBServiceFacadeFactory.getBankService().commitBeElecBalanceAcc(commitBeParam);
		} else if ("op_balancestate_feedback_".equals(opKey)) {
			UpdateBalanceReconciliationParam feedBackParam = new UpdateBalanceReconciliationParam(dealList,
					currency, DateUtils.stringToDate(monthStr, "yyyyMM"),
					"OTHER_COMPLETED");
			result = EBServiceFacadeFactory.getBankService().feedBackElecBalanceAcc(feedBackParam);
		} else if ("op_balancestate_sync_".equals(opKey)) {
			QueryBalanceReconciliationParam queryParam = new QueryBalanceReconciliationParam(dealList,
					currency, DateUtils.stringToDate(monthStr, "yyyyMM"));
			// 同步对账状态
			result = EBServiceFacadeFactory.getBankService().syncElecBalanceAcc(queryParam);
		}
		return result;
	}
	
	/**
	 * 处理recordMap按部分进行接口调用
	 * 对账查询
	 * @param recordMap
	 * @param currencyMap
	 * @param operationResult
	 * @param opKey
	 * @param startMonth
	 * @param endMonth
	 * @param finishKeySet
	 */
	public static void queryRecordMapPart(Map<String, List<String>> recordMap,
			Map<String, DynamicObject> currencyMap, OperationResult operationResult, String opKey, Date startMonth,
			Date endMonth, Set<String> finishKeySet) {
		// Follows the same lock, batch and release steps as dealAccRecordMapPart. The month range
		// comes from startMonth and endMonth rather than from the key, so only the currency part
		// of the key is read. finishKeySet is passed unchanged into every query param.
		for (Map.Entry<String, List<String>> record : recordMap.entrySet()) {
			String bankCurrency = record.getKey();
			logger.info("银行类别#币别:" + bankCurrency);
			String[] split = bankCurrency.split(";");
			String currNumber = split[1];
			List<String> accountNumbers = record.getValue();
			Map<String, Boolean> request = MutexServiceHelper.batchRequest(
					accountNumbers, "bd_accountbanks", opKey + bankCurrency);
			List<String> requestIds = request.entrySet().stream()
					.filter(Map.Entry::getValue)
					.map(Map.Entry::getKey).collect(Collectors.toList());
			logger.info("申请到余额对账分布式锁:" + JSON.toJSONString(requestIds));
			List<String> requestFailIds = request.entrySet().stream()
					.filter(entry -> !entry.getValue())
					.map(Map.Entry::getKey).collect(Collectors.toList());
			logger.info("没申请到余额对账分布式锁:" + JSON.toJSONString(requestFailIds));
			try {
				//处理申请到分布式锁的部分
				List<String> dealList = request.entrySet().stream().filter(Map.Entry::getValue)
						.map(Map.Entry::getKey).collect(Collectors.toList());
				//按照固定的分片数量
				int partLimit = 1_000;
				int partCount = (dealList.size() + partLimit - 1) / partLimit;
				List<List<String>> accountParts = new ArrayList<>();
				Stream.iterate(0, seed -> seed + 1).limit(partCount)
						.forEach(pageIndex -> accountParts.add(dealList.stream()
								.skip((long) pageIndex * partLimit).limit(partLimit)
								.collect(Collectors.toList())));
				for (List<String> accountPart : accountParts) {
					DynamicObject currency = currencyMap.get(currNumber);
					ElecBalanceAccQueryParam queryParam = new ElecBalanceAccQueryParam(accountPart, currency, startMonth, endMonth, false, finishKeySet);
					ElecBalanceResult result = EBServiceFacadeFactory.getBankService().queryElecBalanceAcc(queryParam);
					if (result != null && EmptyUtil.isNotBlank(result.getErrMsg())) {
						// Each error overwrites the result message, so only the last failing
						// batch's text remains. Errors here are not attached to individual bills.
						operationResult.setSuccess(false);
						operationResult.setMessage(result.getErrMsg());
					}
				}
			} catch (Exception e) {
				logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
				operationResult.setMessage(ExceptionUtils.getExceptionStackTraceMessage(e));
				operationResult.setSuccess(false);
				throw new KDBizException(e.getMessage());
			} finally {
				//释放申请到分布式锁的部分
				if (requestIds.size() > 0) {
					MutexServiceHelper.batchRelease(requestIds, "bd_accountbanks", opKey + bankCurrency);
					logger.info("释放余额对账分布式锁:" + JSON.toJSONString(requestIds));
				}
			}
		}
	}
}
