/*
 * Refreshes bank balances for the selected accounts over a date range derived from the schedule
 * cycle, either by running SyncBalanceByMQTask or by querying directly through
 * EBBalanceQueryService. A per-user cache marker, when present, forces the direct query and is
 * removed as it is read, so it affects a single run. Only the direct path writes per-record errors
 * from the balance results. Any exception marks every selected record with a fatal error carrying
 * its message.
 */
package kd.tmc.bei.business.opservice.balance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.bei.business.ebservice.EBBalanceQueryService;
import kd.tmc.bei.business.opservice.helper.ErrorInfoHelper;
import kd.tmc.bei.business.opservice.param.BalanceQueryParam;
import kd.tmc.bei.business.opservice.result.BalanceResult;
import kd.tmc.bei.business.task.balance.SyncBalanceByMQTask;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcCacheHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BalanceDownScheduleService extends AbstractTmcBizOppService {
	private final static Log logger = LogFactory.getLog(BalanceDownScheduleService.class);

	/**
	 * 单据里面必须包含的字段
	 */
	@Override
	public List<String> getSelector() {
		// Builds a new list instead of extending the parent's selector, so only these fields are
		// loaded with each account.
		List<String> lst = new ArrayList<>();
		lst.add("issetbankinterface");
		lst.add("bankaccountnumber");
		lst.add("company");
		lst.add("currency.fbasedataid.id");
		lst.add("bank");
		lst.add("defaultcurrency");
		lst.add("bankinterface");
		lst.add("createorg");
		return lst;
	}

	/**
	 * 执行逻辑
	 */
	public void process(DynamicObject[] dataEntities) throws TmcBizException {
		try {
			// 默认定时任务的开始结束时间为T+0
			Date startdate = DateUtils.getCurrentDate();
			Date enddate = DateUtils.getCurrentDate();
			String cycle = this.operationVariable.get("schedule_cycle");
			// Without schedule_cycle both dates stay at the current date. With it, the end date
			// becomes getLastDay(today, 1) and the start date getLastDay(today, cycle); for
			// example "7" spans getLastDay(today, 7) to getLastDay(today, 1). A non-numeric cycle
			// throws into the catch block.
			if (StringUtils.isNotEmpty(cycle)) {
				enddate = DateUtils.getLastDay(enddate,1);
				startdate = DateUtils.getLastDay(startdate, Integer.parseInt(cycle));
			}
			DistributeSessionlessCache cache = TmcCacheHelper.getSessionlessCacheInstance();
			// The key includes the current user id, so one user's marker does not change another
			// user's run.
			String cacheKey = "refreshBalance-" + RequestContext.get().getCurrUserId();
			String cacheValue = (String) cache.get(cacheKey);
			boolean isHomePageRefresh = false;
			if (EmptyUtil.isNoEmpty(cacheValue)) {
				isHomePageRefresh = true;
				// Removing the key makes the flag one-shot, and the same user's next run goes back
				// to the bei011 choice.
				cache.remove(cacheKey);
			}
			List<Long> idList = Arrays.stream(dataEntities).map(d -> (Long) d.getPkValue()).collect(Collectors.toList());
			// bei011 is read at the root organisation, so one setting decides the path for the
			// whole batch.
			boolean isByMQQueryData = TmcParameterHelper.getAppBoolParameter(TmcAppEnum.BEI.getId(), OrgUnitServiceHelper.getRootOrgId(), "bei011");
			// This branch does not write to operationResult; results of the task run are not
			// turned into per-record errors here.
			if (isByMQQueryData && !isHomePageRefresh) {
				Map<String,Object> param = new HashMap<>(8);
				param.put("accountid", idList);
				param.put("startdate", startdate);
				param.put("enddate", enddate);
				SyncBalanceByMQTask syncBalanceTask = new SyncBalanceByMQTask();
				syncBalanceTask.execute(param);
			} else {
				BalanceQueryParam balanceQueryParam = new BalanceQueryParam(null, startdate, enddate, idList);
				// 批量查询
				List<BalanceResult> balanceResults = new EBBalanceQueryService(balanceQueryParam).queryBatchBalance();
				List<OperateErrorInfo> operateErrorInfos =
						ErrorInfoHelper.convertBalanceErrorInfos(balanceResults);
				// The operation succeeds only if convertBalanceErrorInfos returns no entries.
				// Otherwise those entries replace the result's error list, with showMessage off.
				if (!CollectionUtils.isEmpty(operateErrorInfos)) {
					this.operationResult.setSuccess(false);
					this.operationResult.setAllErrorInfo(operateErrorInfos);
					this.operationResult.setShowMessage(false);
				} else {
					this.operationResult.setSuccess(true);
				}
			}
		} catch (Exception e) {
			// Covers failures from either branch, and every selected account gets the same fatal
			// message.
			List<OperateErrorInfo> errorInfos = new ArrayList<>(dataEntities.length);
			for (DynamicObject dataEntity : dataEntities) {
				OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
				operateErrorInfo.setLevel(ErrorLevel.FatalError);
				operateErrorInfo.setMessage(e.getMessage());
				operateErrorInfo.setPkValue(dataEntity.getPkValue());
				errorInfos.add(operateErrorInfo);
			}
			this.operationResult.setSuccess(false);
			this.operationResult.setAllErrorInfo(errorInfos);
			this.operationResult.setShowMessage(false);
		}
	}
}
