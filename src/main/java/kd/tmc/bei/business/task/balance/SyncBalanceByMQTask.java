/*
 * Creates a scheduled balance-query task, groups the selected bank accounts by each pair of
 * currency and bank interface, and sends batched balance queries for those groups over a message
 * queue. execute records the task, builds the groups and loads the open requests, then calls
 * getBalanceData once for the whole date range, or twice when the range reaches today: first for
 * the end date alone, then for the earlier days. getBalanceData turns each batch into a request
 * record and checks it against the open requests. It saves every record, then publishes a message
 * for each record still in the not-started state. The taskId field is set by execute and read by
 * getBalanceData, so execute must run first.
 */
package kd.tmc.bei.business.task.balance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.helper.QueryRequestRecordHelper;
import kd.tmc.bei.business.opservice.param.BalanceQueryParam;
import kd.tmc.bei.business.opservice.queryinfo.BalanceQueryInfo;
import kd.tmc.bei.common.enums.ExecuteWayEnum;
import kd.tmc.bei.common.enums.QueryRequestStatusEnum;
import kd.tmc.bei.common.enums.QueryTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * <p>定时任务服务类，包括上日余额，当日余额等信息</p>
 */
public class SyncBalanceByMQTask {

	private static final Log logger = LogFactory.getLog(SyncBalanceByMQTask.class);

	/**
	 * Set anew on every execute call and stamped onto each request record built afterwards, so two
	 * execute calls running at once on one instance would share whichever id was written last.
	 */
	private long taskId;

	public void execute(Map<String, Object> params) {
		// 	1.构建查询任务
		taskId = DB.genLongId("t_bei_querytask");
		logger.info("当前任务id：" + taskId);
		// The task row is saved before the parameters are read, so it already exists if a later
		// step throws, for example when "accountid" is missing and accountIds.toArray() fails with
		// a NullPointerException.
		QueryRequestRecordHelper.saveQueryTaskInfo(taskId, QueryTypeEnum.BALANCE.getValue(), ExecuteWayEnum.SCHEDULE.getValue());
		// 	2.获取定时任务参数
		List<Long> accountIds = (List<Long>) params.get("accountid");
		Date beginDate = (Date) params.get("startdate");
		Date endDate = (Date) params.get("enddate");
		// 	3.获取参数获取需要查询的账户信息,查询接口信息，对账户数据根据货币，银行账户，bankinterface分组
		Map<Object, DynamicObject> accountBanks = BusinessDataServiceHelper.loadFromCache(accountIds.toArray(), MetadataServiceHelper.getDataEntityType("bd_accountbanks"));
		// 	获取账户信息
		// 	接口/币种/账户ids[集合]
		int size = accountBanks.size();
		Map<Long, DynamicObject> accountBankMap = new HashMap<>(size);
		// 银行accountId_number map
		Map<Long, String> bankId_Number = new HashMap<>(size);
		// The key is itself a map holding the currency object and the interface string, so
		// grouping relies on HashMap equality of those two values; for example, account A
		// supporting CNY and USD and account B supporting CNY on the same interface give the
		// groups {CNY: A, B} and {USD: A}.
		Map<Map<String, Object>, Set<Long>> bankInterface_AcctIds = new HashMap<>();
		for (Map.Entry<Object, DynamicObject> entry : accountBanks.entrySet()) {
			DynamicObject accountBank = entry.getValue();
			Long accountBankId = accountBank.getLong("id");
			String accountBankNumber = accountBank.getString("bankaccountnumber");
			String bankinterface = accountBank.getString("bankinterface");
			accountBankMap.put(accountBankId, accountBank);
			bankId_Number.put(accountBankId, accountBankNumber);
            /*获取银行支持的币种*/
			DynamicObjectCollection currencys = new DynamicObjectCollection();
			for (DynamicObject currency : accountBank.getDynamicObjectCollection("currency")) {
				currencys.add(currency.getDynamicObject("fbasedataid"));
			}
			for (DynamicObject currency : currencys) {
				HashMap<String, Object> mapForCurrAndBankInterFace = new HashMap<>();
				mapForCurrAndBankInterFace.put("currency", currency);
				mapForCurrAndBankInterFace.put("bankinterface", bankinterface);
				// A missing key yields null, which isEmpty treats as empty, so the first account
				// for a pair creates the set and later accounts are added to it.
				if (CollectionUtils.isEmpty(bankInterface_AcctIds.get(mapForCurrAndBankInterFace))) {
					Set<Long> bankAccIds = new HashSet<>();
					bankAccIds.add(accountBankId);
					bankInterface_AcctIds.put(mapForCurrAndBankInterFace, bankAccIds);
				} else {
					Set<Long> bankIdSet = bankInterface_AcctIds.get(mapForCurrAndBankInterFace);
					bankIdSet.add(accountBankId);
				}
			}
		}
		// Batch size comes from the first bei_serviceconfig row and defaults to 1; a stored 0 is
		// replaced by 1 because it is the loop step in getBalanceData, and a step of 0 would never
		// advance.
		int batchDownAcctCount = 1;
		/*查询服务配置初始化数据：查询分页大小*/
		DynamicObjectCollection servConfInits = QueryServiceHelper.query("bei_serviceconfig", "id,batchdownstrategy,batchdownaccountsnum", null);
		if (servConfInits.size() > 0) {
			batchDownAcctCount = servConfInits.get(0).getInt("batchdownaccountsnum");
			if (0 == batchDownAcctCount) {
				batchDownAcctCount = 1;
			}
		}
		/*查询这些账户下未开始或查询中的余额查询请求*/
		Set<Long> allAccountIds = accountBankMap.keySet();
		// The open requests are loaded once and the same array goes to both getBalanceData calls,
		// so records saved by the first call are not in the array during the second call.
		QFilter qFilter = new QFilter("accountbank.fbasedataid.id", "in", allAccountIds)
				.and("task.querytype", "=", QueryTypeEnum.BALANCE.getValue())
				.and("status", "in", Arrays.asList(QueryRequestStatusEnum.NOSTART.getValue(), QueryRequestStatusEnum.QUERYING.getValue()));
		DynamicObject[] oldRequests = TmcDataServiceHelper.load("bei_queryrequest", "id,accountbank,currency,status,createtime,exception,modifytime,begindate", qFilter.toArray());
		// Example: with a begin date of the 1st and an end date of today, the 10th, the first call
		// covers the 10th to the 10th and the second covers the 1st to the 9th. When begin and end
		// are both today, the day before the end falls before the begin date, so the history call
		// is skipped.
		if (endDate.compareTo(DateUtils.getCurrentDate()) >= 0) {
			logger.info("is start to get curr data ");
			// 1.先查询当天的数据再查询历史数据
			getBalanceData(accountBankMap, bankInterface_AcctIds, bankId_Number, endDate, endDate, batchDownAcctCount, oldRequests);
			logger.info("start to get history data after get curr ");
			// 下载历史数据
			Date endBeforeDay = DateUtils.getLastDay(endDate, 1);
			if (endBeforeDay.compareTo(beginDate) >= 0) {
				getBalanceData(accountBankMap, bankInterface_AcctIds, bankId_Number, beginDate, endBeforeDay, batchDownAcctCount, oldRequests);
			}
			logger.info("end to get history data after get curr ");
		} else {
			logger.info("start to get history data");
			getBalanceData(accountBankMap, bankInterface_AcctIds, bankId_Number, beginDate, endDate, batchDownAcctCount, oldRequests);
			logger.info("end to get history data ");
		}

	}


	/**
	 * <p>保存余额查询请求并通过消息队列发送查询</p>
	 *
	 * @param accountBankMap         账户与账户信息对应Map集合
	 * @param bankInterface_AcctIds  账户从那个接口查询数据
	 * @param bankId_Number          账户id与账号对应Map集合
	 * @param beginDate              开始时间
	 * @param endDate                结束时间
	 * @param batchDownAcctCount     批量下载大小
	 * @param oldRequests            未开始或查询中的查询请求
	 */
	private void getBalanceData(Map<Long, DynamicObject> accountBankMap,
								Map<Map<String, Object>, Set<Long>> bankInterface_AcctIds,
								Map<Long, String> bankId_Number,
								Date beginDate, Date endDate,
								Integer batchDownAcctCount,
								DynamicObject[] oldRequests) {
		logger.info("bankInterfaceAccounMap is that:" + SerializationUtils.toJsonString(bankInterface_AcctIds));
		List<DynamicObject> newQueryRequestRecords = new ArrayList<>(10);
		List<DynamicObject> oldQueryRequestRecords = new ArrayList<>(10);
		// 	requestId_BalanceQueryInfo
		Map<Long, BalanceQueryInfo> needPublish = new HashMap<>(16);
		for (Map.Entry<Map<String, Object>, Set<Long>> group : bankInterface_AcctIds.entrySet()) {
			Set<Long> bankIds = group.getValue();
			Map<java.lang.String, Object> keyMap = group.getKey();
            /*将查询接口 币种 和 账户 分组*/
			List<Long> bankAccts = new ArrayList<>(bankIds);
			int bankSize = bankIds.size();
			// Example: 5 accounts with a batch size of 2 give sublists [0,2), [2,4) and [4,5). The
			// list is copied from a HashSet, so which accounts share a batch is not fixed between
			// runs.
			for (int i = 0; i < bankSize; i += batchDownAcctCount) {
				// 	分页机制
				final List<Long> subList = (i + batchDownAcctCount >= bankSize) ? bankAccts.subList(i, bankSize) : bankAccts.subList(i, i + batchDownAcctCount);
				DynamicObject currency = (DynamicObject) keyMap.get("currency");
				List<String> bankNumList = new ArrayList<>(10);
				List<String> swCodeList = new ArrayList<>(10);
				List<DynamicObject> accountList = new ArrayList<>(10);
				for (Long bankId : subList) {
					bankNumList.add(bankId_Number.get(bankId));
					// 获取银行账户信息
					DynamicObject account = accountBankMap.get(bankId);
					accountList.add(account);
					// 获取银行信息
					DynamicObject bank = account.getDynamicObject("bank");
					// An empty code stands in for a missing bank, so swCodeList stays aligned
					// index by index with bankNumList.
					String swCode = "";
					if (bank != null) {
						swCode = bank.getString("swift_code");
					}
					swCodeList.add(swCode);
				}
				// True only when the range starts on today's date as normalised by getDataFormat,
				// which is the case for the current-day call.
				boolean isThisDate = beginDate.compareTo(DateUtils.getDataFormat(new Date(), true)) == 0;
				// An open request matches when it has the same currency and its accounts include
				// every account in this batch. For a current-day query it must also have the same
				// begin date, so a pending request for an earlier day is not taken to cover today.
				List<DynamicObject> containsOldRequests = Arrays.stream(oldRequests).filter(oldRequest -> {
					DynamicObjectCollection accountbanks = oldRequest.getDynamicObjectCollection("accountbank");
					List<Long> requestAccountIds = accountbanks.stream().map(b -> b.getLong("fbasedataId.id")).collect(Collectors.toList());
					DynamicObject requestCurrency = oldRequest.getDynamicObject("currency");
					if (isThisDate) { // 如果是查询当天开始时间必须相同，历史数据不需要判断开始时间
						return currency.getPkValue().equals(requestCurrency.getPkValue()) && requestAccountIds.containsAll(subList) && beginDate.compareTo(oldRequest.getDate("begindate")) == 0;
					} else {
						return currency.getPkValue().equals(requestCurrency.getPkValue()) && requestAccountIds.containsAll(subList);
					}
				}).collect(Collectors.toList()); // 获取所有符合当前的正在查询的单据
				DynamicObject queryRequestRecord = QueryRequestRecordHelper.buildQueryRequestRecord(accountList, currency, beginDate, endDate, taskId);
				// 检查已存在的同币种同账户的查询请求
				oldQueryRequestRecords.addAll(QueryRequestRecordHelper.checkOldQueryRequestRecord(queryRequestRecord, containsOldRequests));
				// Every new record is saved, including records whose status means no message is
				// sent for them.
				newQueryRequestRecords.add(queryRequestRecord);
				// 如果状态不是未开始则跳过
				if (!QueryRequestStatusEnum.NOSTART.getValue().equals(queryRequestRecord.getString("status"))) {
					continue;
				}
				// 取出来接口
				String bankInterface = keyMap.get("bankinterface").toString();
				Long requestId = queryRequestRecord.getLong("requestid");
				BalanceQueryParam balanceQueryParam = new BalanceQueryParam(null, beginDate, endDate, null);
				BalanceQueryInfo balanceQueryInfo = new BalanceQueryInfo(balanceQueryParam);
				balanceQueryInfo.setBankAccts(bankNumList);
				balanceQueryInfo.setSwiftCode(swCodeList);
				// The first account of the batch supplies both the representative account and the
				// org id for the whole message.
				DynamicObject firstAccount = accountBankMap.get(subList.get(0));
				balanceQueryInfo.setBankAcct(firstAccount);
				balanceQueryInfo.setCurrency(currency);
				balanceQueryInfo.setBankVersion(bankInterface);
				balanceQueryInfo.setOrgId(firstAccount.getDynamicObject("openorg").getLong("id"));
				balanceQueryInfo.setRequestId(requestId);
				needPublish.put(requestId, balanceQueryInfo);
			}
		}
		// All records are saved in their own new transaction before any message is published, so
		// each request id sent has already gone through the save.
		try (TXHandle handle = TX.requiresNew()) {
			SaveServiceHelper.save(newQueryRequestRecords.toArray(new DynamicObject[]{}));
			SaveServiceHelper.update(oldQueryRequestRecords.toArray(new DynamicObject[]{}));
		}
		// Publishes to the "kd.tmc.bei.balance" queue in the "tmc" region; the finally block
		// closes the publisher even when the loop throws.
		MessagePublisher pub = MQFactory.get().createSimplePublisher("tmc", "kd.tmc.bei.balance");
		try {
			for (Map.Entry<Long, BalanceQueryInfo> query : needPublish.entrySet()) {
				Long requestId = query.getKey();
				BalanceQueryInfo balanceQueryInfo = query.getValue();
				// Each publish has its own try block, so a failed send is only logged, the
				// remaining messages are still sent, and the saved record is not changed here.
				try {
					logger.info("------QueryBalance MQ Message " + requestId + " Send------");
					pub.publish(balanceQueryInfo);
				} catch (Exception e) {
					logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
					logger.info("------QueryBalance MQ Message " + requestId + " Send Err------");
				}
			}
		} finally {
			pub.close();
		}
	}
}
