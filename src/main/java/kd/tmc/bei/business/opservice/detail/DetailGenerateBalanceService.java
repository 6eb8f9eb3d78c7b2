/*
 * Generates account balances from transaction details, working company by company. Candidate
 * accounts are the selected ones without a bank interface, minus those whose bank is a settlement
 * center, plus any ids an extension plugin supplies. For each company whose bei010 parameter is
 * "1", the account ids are cut into batches of 200. Each batch runs on a shared three-thread pool,
 * and a CountDownLatch makes the calling thread wait for all batches before moving on.
 * Balance-generation logs for the company's accounts are loaded once and handed to every batch.
 */
package kd.tmc.bei.business.opservice.detail;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.sdk.tmc.bei.extpoint.balance.IGenHistoryBalanceInterface;
import kd.tmc.bei.business.helper.TransDetailHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 银行交易明细--生成余额
 * <p>
 * 按公司分组，对参数为按明细生成余额的公司，将账户分批提交到线程池生成余额
 */

public class DetailGenerateBalanceService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(DetailGenerateBalanceService.class);
    /**
     * 按批次并行生成余额的线程池
     */
    private static  ExecutorService service=ThreadPools.newExecutorService("DetailGenerateBalanceService",3);
 
 
    @Override
    public List<String> getSelector() {
        // Adds the fields this operation needs to the parent's selector list.
        List<String> selector = super.getSelector();
        selector.add("issetbankinterface");
        selector.add("bank");
        selector.add("company");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        //扩展插件提供的银行账户
        Set<Long> extAccountBankIds = getExtAccountBankIds();
 
        String cycle = this.operationVariable.get("schedule_cycle");
        Set<Long> totalQueryBankIds = new HashSet<>(16);
        // Accounts with a bank interface set are left out; only the rest can get balances from
        // details.
        List<DynamicObject> accountBankSet = Arrays.stream(dataEntities).filter(e -> !e.getBoolean("issetbankinterface")).collect(Collectors.toList());
        Set<Long> accountBankIds = accountBankSet.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        QFilter settCenterSetting = new QFilter("settlecenter", "is not null", null);
        DynamicObjectCollection setCenterSettings = QueryServiceHelper.query("ifm_settcentersetting", "settlecenter.id as settlecenter", new QFilter[]{settCenterSetting});
        // Stays null when no settlement center is configured; the check below then skips the bank
        // filter.
        Set<Long> settleCenterIds = null;
        //结算中心的银行账号不生成余额
        if (EmptyUtil.isNoEmpty(setCenterSettings)) {
            settleCenterIds = setCenterSettings.stream().map(s -> s.getLong("settlecenter")).collect(Collectors.toSet());
        }
 
        // Without settlement centers, accountBankIds keeps the unfiltered ids from above.
        if (EmptyUtil.isNoEmpty(settleCenterIds)) {
            // Copied into an effectively final local so the lambda can capture it.
            Set<Long> finalSettleCenterIds = settleCenterIds;
            // Rebuilds the id set, dropping accounts whose bank id is a configured settlement
            // center.
            accountBankIds = accountBankSet.stream().filter(e -> !finalSettleCenterIds.contains(e.getDynamicObject("bank").getLong("id"))).map(t -> t.getLong("id")).collect(Collectors.toSet());
        }
 
        //非银直连的银行账号
        if (!EmptyUtil.isEmpty(accountBankIds)) {
            totalQueryBankIds.addAll(accountBankIds);
        }
        //扩展的银行账号
        if (!EmptyUtil.isEmpty(extAccountBankIds)) {
            // Plugin-supplied ids are added after filtering, so they bypass both the bank
            // interface check and the settlement center check.
            totalQueryBankIds.addAll(extAccountBankIds);
        }
        if (!EmptyUtil.isEmpty(totalQueryBankIds)) {
            QFilter qFilter = new QFilter("id", "in", totalQueryBankIds);
            // Re-queried to get each account's company. Plugin ids with no matching
            // bd_accountbanks record drop out here.
            DynamicObjectCollection accountbanks = QueryServiceHelper.query("bd_accountbanks", "id,company.id", new QFilter[]{qFilter});
            Map<Long, List<DynamicObject>> accountbanksGroupByCompany = accountbanks.stream().collect(Collectors.groupingBy(e -> e.getLong("company.id")));
            for (Map.Entry<Long, List<DynamicObject>> entry : accountbanksGroupByCompany.entrySet()) {
                Long companyId = entry.getKey();
                List<DynamicObject> accountList = entry.getValue();
                logger.info("DetailGenerateBalanceService的companyId：{}",companyId);
                String genBanlanceWay = (String) TmcParameterHelper.getAppParameter(TmcAppEnum.BEI.getId(), companyId, "bei010");
                logger.info("DetailGenerateBalanceService的genBanlanceWay：{}",genBanlanceWay);
                // Companies whose bei010 value is anything other than "1" get no balances from
                // this operation.
                if (StringUtils.equals(genBanlanceWay, "1")) {
                    //公司级控制生成方式
                    Long companyStartTime=System.currentTimeMillis();
                    logger.info("当前组织ID=[{}]，开始执行。。。", companyId);
                    List<Long> acctIds = accountList.stream().map(t -> t.getLong("id")).collect(Collectors.toList());
                    int taskSize=200;
                    // 450 account ids give batches of 200, 200 and 50, and a latch count of 3.
                    List<List<Long>> taskList = Lists.partition(acctIds, taskSize);
                    CountDownLatch countDownLatch=new CountDownLatch(taskList.size());
                    logger.info("DetailGenerateBalanceService,当前组织ID=[{}],此次任务总数=[{}],处理批次=[{}],线程任务数=[{}]",companyId,acctIds.size(),taskList.size(),taskSize);
                    QFilter genBalanceLogQfilter = new QFilter("accountbank","in",acctIds);
                    DynamicObject[] genBalanceLogArray = BusinessDataServiceHelper.load("bei_genbalance_log", "id,accountbank,currency,lastupdatetime,deletetime,balancedeletetime,initdate", new QFilter[]{genBalanceLogQfilter});
                    // Key is account number, then "#", then currency number. Account A1 in CNY
                    // gives "A1#CNY", so several logs for the same pair land in one list.
                    Map<String, List<DynamicObject>> genBalanceLogGroupByAccCurr = Arrays.stream(genBalanceLogArray).collect(Collectors.groupingBy(e -> e.getDynamicObject("accountbank").getString("bankaccountnumber")+"#"+e.getDynamicObject("currency").getString("number")));
                    for (int i=0;i<taskList.size();i++) {
                        List<Long> partOfAcctIds = taskList.get(i);
                        // Copied into an effectively final local so the lambda can capture the
                        // batch number.
                        int index=i;
                        // The helper receives the latch. await below returns only when the count
                        // reaches zero, so every batch must count down on every path, failures
                        // included, or this thread waits forever.
                        service.submit(() -> {
                                    TransDetailHelper.detailGenerateBalance(companyId, partOfAcctIds, cycle,countDownLatch,index,genBalanceLogGroupByAccCurr);
                        });
                    }
                    try {
                        //等待所有批次执行完成
                        countDownLatch.await();
                    }catch (Exception e){
                        logger.info("DetailGenerateBalanceService执行异常：",e);
                        // An interrupted wait is wrapped as a business exception; the finally
                        // block still logs the elapsed time.
                        throw new KDBizException(e.getMessage());
                    }finally {
                        logger.info("当前组织ID=[{}]，执行结束，耗时=[{}]",companyId,System.currentTimeMillis()-companyStartTime);
                    }
                }
            }
        }
    }

    /**
     * 获取扩展插件提供的银行账户ID
     *
     * @return 扩展插件返回的银行账户ID，无结果时为null
     */
    public Set<Long> getExtAccountBankIds() {
        PluginProxy<IGenHistoryBalanceInterface> pluginProxy = PluginProxy.create(IGenHistoryBalanceInterface.class, "kd.sdk.tmc.bei.extpoint.balance.IGenHistoryBalanceInterface");
        List<Set<Long>> resultList = pluginProxy.callReplace((genBalance) -> genBalance.getExtAccountBankIds());

        if (EmptyUtil.isNoEmpty(resultList)) {
            return resultList.get(0);
        }
        return null;
    }

}
