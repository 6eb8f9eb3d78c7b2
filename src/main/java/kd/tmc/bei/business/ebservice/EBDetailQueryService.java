/*
 * Downloads bank transaction details for a list of bank accounts, splitting the accounts across
 * worker threads. For each account and currency it pages through the bank service and records
 * every page's result. It then checks that the reported total matches the distinct detail ids
 * received, and removes or flags local details in the date range that the bank no longer returned.
 * A currency whose download reports progress 0 is either queued as a retry task, submitted once
 * after all currencies, or recorded as an error when the call is already asynchronous.
 */
package kd.tmc.bei.business.ebservice;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.sdk.tmc.bei.extpoint.transdetail.IDeleteTransDetail;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.helper.TransDetailHelper;
import kd.tmc.bei.business.opservice.param.DetailQueryParam;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.fbp.common.compare.concurrent.MultiThreadOperationExecutor;
import kd.tmc.fbp.common.constant.InvocationTaskVO;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.DetailQueryInfo;
import kd.tmc.fbp.webapi.ebentity.biz.detail.Detail;

public class EBDetailQueryService {

    private static final Log logger = LogFactory.getLog(EBDetailQueryService.class);

    /**
     * 封装执行结果
     */
    List<TransDetailResult> results;

    /**
     * 参数对象
     */
    private DetailQueryParam detailQueryParam;

    public EBDetailQueryService(DetailQueryParam detailQueryParam) {
        this.detailQueryParam = detailQueryParam;
        // Threads add to this list concurrently, so it is synchronized; the no-argument
        // constructor leaves it and the parameter null, so neither downTransDetails nor
        // deleteNoExistDetail, which bounds what it deletes by the parameter's dates, suits it.
        this.results = Collections.synchronizedList(new ArrayList<>());
    }

    public EBDetailQueryService() {
    }

    /**
     * 下载交易明细
     *
     * @return 结果
     */
    public List<TransDetailResult> downTransDetails() {

        // The account ids come from the parameter, so this needs the instance made with a
        // parameter.
        List<Long> bankAcctIds = this.detailQueryParam.getIdList();
        DynamicObject[] bankAccts = BusinessDataServiceHelper.load(bankAcctIds.toArray(), EntityMetadataCache.getDataEntityType("bd_accountbanks"));
        List<DynamicObject> bankAcctList = Arrays.stream(bankAccts).collect(Collectors.toList());

        // 使用多个线程处理多个银行账户（每个账户串行处理该账户下的各币别的明细数据）
        new MultiThreadOperationExecutor().doBatchOperation(bankAcctList, 8, dataList -> {
            // Each worker walks its own slice of accounts one by one. An account uses the
            // parameter's currency if one is given, otherwise all of its own currencies.
            for (DynamicObject accountBank : dataList) {
                logger.info("当前下载交易明细线程：{}，银行账号：{}", Thread.currentThread().getName(), accountBank.get("number"));

                DynamicObjectCollection currencies = new DynamicObjectCollection();
                if (this.detailQueryParam.getCurr() != null) {
                    currencies.add(this.detailQueryParam.getCurr());
                } else {
                    for (DynamicObject currency : accountBank.getDynamicObjectCollection("currency")) {
                        currencies.add(currency.getDynamicObject("fbasedataid"));
                    }
                }
                downDetails(accountBank, currencies);
            }
            return bankAcctList;
        });

        // May hold both per-page download results and error entries.
        return results;
    }

    /**
     * 迭代+多币别循环下载明细
     *
     * @param accountBank
     * @param currencies
     */
    private void downDetails(DynamicObject accountBank, DynamicObjectCollection currencies) {
        // Retry tasks from all currencies of this account are gathered here and submitted in one
        // call at the end.
        List<InvocationTaskVO> taskVoList = new ArrayList<>(0);
        currencyLoop:
        for (DynamicObject currency : currencies) {
            // Detail ids and unique sequence numbers build up across all pages of one currency.
            // They drive the total check and the deletion filter.
            List<String> detailIds = new ArrayList<>();

            List<String> uniqueSeqIds = new ArrayList<>();
            // A new query info is made for each currency, so the paging flags of one currency do
            // not affect the next.
            DetailQueryInfo detailQueryInfo = new DetailQueryInfo();
            detailQueryInfo.setIdList(this.detailQueryParam.getIdList());
            detailQueryInfo.setBeginDate(this.detailQueryParam.getBeginDate());
            detailQueryInfo.setEndDate(this.detailQueryParam.getEndDate());
            detailQueryInfo.setAsyncTask(this.detailQueryParam.isAsyncTask());
            detailQueryInfo.setDownloadFromBank(this.detailQueryParam.isDownloadFromBank());
            detailQueryInfo.setSchedule(this.detailQueryParam.isSchedule());

            int progress = 0;
            int totalCount = 0;
            // This method never sets the success or last-page flags, so paging ends through what
            // the bank call does to detailQueryInfo, or through the break on progress 0.
            while (detailQueryInfo.isSuccess() && !detailQueryInfo.isLastPage()) {
                // 每次循环重新设置查询参数，防止处理上一次查询结果时更新属性影响本次查询
                detailQueryInfo.setBankAcct(accountBank);
                detailQueryInfo.setCurr(currency);
                detailQueryInfo.setOrgId(TmcAccountHelper.getCreateOrgByBankAcct(accountBank));
                TransDetailResult transDetailResult = EBServiceFacadeFactory.getBankService().downTransDetails(detailQueryInfo);
                if (Objects.nonNull(transDetailResult)) {
                    // Each page overwrites totalCount, so the later check compares the last
                    // reported total against the ids from all pages.
                    totalCount = transDetailResult.getTotalCount();
                    progress = transDetailResult.getProgress();
                    // Progress 0 ends the paging of this currency; the async retry block below then
                    // submits a retry task, or records the error for an async task.
                    if (progress == 0) {
                        logger.info("当前币别 {} 未在下载，直接continue进入下次币别循环。", currency == null ? null : currency.get("number"));
                        break;
                    } else {
                        // Every page with a non-zero progress is added, not only the last one.
                        this.results.add(transDetailResult);
                        // 记录此次返回的全部交易明细
                        if (!CollectionUtils.isEmpty(transDetailResult.getDetailIds())) {
                            detailIds.addAll(transDetailResult.getDetailIds());
                            // 获取交易明细的唯一关键参数用于校验
                            for (Detail detail : transDetailResult.getDetails()) {
                                if (EmptyUtil.isNoEmpty(detail.getUniqueSeq())) {
                                    uniqueSeqIds.add(detail.getUniqueSeq());
                                }
                            }
                        }
                    }
                }
            }

            logger.info("循环结束：detailQueryInfo.isSuccess() = {}, detailQueryInfo.isLastPage() = {}", detailQueryInfo.isSuccess(), detailQueryInfo.isLastPage());
            // 根据交易明细总数 totalCount 与实际返回的 detailIds 去重后的个数做比对，不一致则抛出异常

            if (!CollectionUtils.isEmpty(detailIds)) {
                Set<String> distinctDetailIds = new HashSet<>(detailIds.size());
                distinctDetailIds.addAll(detailIds);
                // Any mismatch throws, whether ids repeat or are missing. Example: a total of 100
                // with pages of 60 and 40 distinct ids passes, but 99 distinct ids throws. The
                // exception leaves downDetails before any queued retry tasks are submitted.
                if (totalCount != distinctDetailIds.size()) {
                    logger.info(" transDetail[detailIds] from ebg is repeated ");
                    throw new KDBizException("transDetail[detailIds] from ebg is repeated");
                }

                // Deletion runs only when the bank returned some ids, so an empty answer never
                // removes local details.
                this.deleteNoExistDetail(accountBank, currency, detailIds, uniqueSeqIds);
            } else {
                //银行未返回交易明细
                logger.info("detailIds is empty");
            }

            // Reached when the bank answered progress 0, or no response set it.
            if (0 == progress) {
                // The retry task carries the account key, currency key and both dates as JSON
                // strings, and may be retried up to 10 times.
                if (!detailQueryInfo.isAsyncTask()) {
                    logger.info("下载交易明细查询参数进行了重试,调用fbp:asyncInvocationTaskService");
                    // 交易明细同步调用改为异步调用
                    InvocationTaskVO taskVo = new InvocationTaskVO();
                    taskVo.setAppId("bei");
                    taskVo.setCloudId("tmc");
                    taskVo.setServiceName("TransDetailAsyncService");
                    taskVo.setMethodName("asyncExecute");
                    taskVo.setMaxRetryCount(10);
                    List<String> params = new ArrayList<>(0);

                    params.add(JSON.toJSONString(detailQueryInfo.getBankAcct().getPkValue()));
                    params.add(JSON.toJSONString(detailQueryInfo.getCurr().getPkValue()));
                    params.add(JSON.toJSONString(detailQueryInfo.getBeginDate()));
                    params.add(JSON.toJSONString(detailQueryInfo.getEndDate()));
                    taskVo.setParams(params);
                    taskVoList.add(taskVo);
                } else {
                    TransDetailResult result = new TransDetailResult();
                    // The error is tied to the bank account id, not to a currency.
                    result.setBillId((Long) accountBank.getPkValue());
                    // 异步调用失败，银企云返回的progress标识为0
                    result.setErrMsg(ResManager.loadKDString("异步调用失败，银企云返回的progress标识为0。", "TransDetailDownService_2", "tmc-bei-business"));
                    this.results.add(result);
                }

            }

        }
        if (taskVoList.size() > 0) {
            // 需要重试的任务在币别循环结束后统一提交
            DispatchServiceHelper.invokeBizService("tmc", "fbp", "asyncInvocationTaskService", "submit", taskVoList.toArray());
        }
    }

    /**
     * 删除no exist的明细
     *
     * @param bankAcct
     * @param currency
     * @param detailIds
     * @param uniqueSeqIds
     */
    public void deleteNoExistDetail(DynamicObject bankAcct, DynamicObject currency, List<String> detailIds, List<String> uniqueSeqIds) {
        // Selects local bank-sourced details of this account and currency whose business date
        // falls in the parameter's range and whose detail id is not among the returned ids. The
        // dates come from detailQueryParam, so the instance must have been built with a parameter.
        QFilter filter = new QFilter("accountbank.id", "=", bankAcct.getLong("id"))
                .and(new QFilter("currency.id", "=", currency.getLong("id")))
                //明细数据中的业务日期在本地查询的日期范围内，且明细数据中的明细号不是银行返回的明细号，则本次查询需要删除
                .and(new QFilter("bizdate", ">=", detailQueryParam.getBeginDate()))
                .and(new QFilter("bizdate", "<=", detailQueryParam.getEndDate()))
                .and(new QFilter("detailid", "not in", detailIds))
                .and(new QFilter("datasource", "=", "frombank"));

        // When unique sequence numbers are known, a local detail is also kept if its sequence
        // number was returned, even when its detail id differs.
        if (uniqueSeqIds.size() > 0) {
            logger.info("deleteNoExistDetail uniqueSeqIds size is not null");
            filter = filter.and(new QFilter("uniqueseq", "not in", uniqueSeqIds));
        }


        // Extension plugins can add more filters that narrow what may be deleted. Null or empty
        // filters are skipped.
        PluginProxy<IDeleteTransDetail> pluginProxy = PluginProxy.create(IDeleteTransDetail.class, "kd.sdk.tmc.bei.extpoint.transdetail.IDeleteTransDetail");
        List<QFilter> extFilters = pluginProxy.callReplace(impl -> impl.getQfilterCanDelete());
        if (extFilters != null && extFilters.size() > 0) {
            for (QFilter extFilter : extFilters) {
                if (EmptyUtil.isNoEmpty(extFilter)) {
                    filter = filter.and(extFilter);
                }
            }
        }

        // Loads the flags that TransDetailHelper.noneBusiness checks, plus the error fields that
        // are written below.
        String selectProp = "id,errortype,errormsg,ismatchereceipt,isdowntobankstate,isdownbankjournal" +
                ",receredtype,claimnoticebillno,istransdown,istransup,isbankwithholding,isreced";
        DynamicObject[] details = TmcDataServiceHelper.load("bei_transdetail_cas", selectProp, filter.toArray());
        if (details.length > 0) {
            // Details already linked to business are not deleted. They are marked with error type
            // D and a message and saved, while unlinked ones are deleted.
            List<DynamicObject> toUpdateList = Arrays.stream(details)
                    .filter(detail -> !TransDetailHelper.noneBusiness(detail)).map(detail -> {
                        detail.set("errortype", "D");
                        detail.set("errormsg", ResManager.loadKDString("最近一次下载交易明细，银行返回结果不包含该笔明细，该笔交易明细已关联业务，不允许删除。", "EBDetailQueryService_0", "tmc-bei-business"));
                        return detail;
                    }).collect(Collectors.toList());
            List<Object> toDelete = Arrays.stream(details)
                    .filter(detail -> TransDetailHelper.noneBusiness(detail)).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(toDelete)) {
                IDataEntityType transDetailType = EntityMetadataCache.getDataEntityType("bei_transdetail_cas");
                DeleteServiceHelper.delete(transDetailType, toDelete.toArray());
            }
            if (!CollectionUtils.isEmpty(toUpdateList)) {
                TmcDataServiceHelper.save(toUpdateList.toArray(new DynamicObject[0]));
            }
        } else {
            logger.info("deleteNoExistDetail is empty");
        }
    }

}
