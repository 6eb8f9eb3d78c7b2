/*
 * Pay, queryPay and updateStatus send up-transfer bills through one service per entry. queryPay
 * groups other bills by their batch field and copies each batch's outcome to every bill in that
 * batch. sync reloads the live bills of the given sources, runs queryPay on them and overlays any
 * failures onto the status infos built from those bills. The remaining methods each build one
 * service from their argument and run it.
 */
package kd.tmc.bei.business.ebservice.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.ebservice.BankBillMergeHandler;
import kd.tmc.bei.business.ebservice.EBServiceFactory;
import kd.tmc.bei.business.ebservice.SyncStatusInfoFactory;
import kd.tmc.bei.business.ebservice.service.executor.UpdateStateServiceExecutor;
import kd.tmc.bei.business.ebservice.service.pay.AbstractBankBillService;
import kd.tmc.bei.business.opservice.param.BalanceReconciliationParam;
import kd.tmc.bei.business.opservice.param.ElecBalanceAccQueryParam;
import kd.tmc.bei.business.opservice.param.ElecBalanceQueryParam;
import kd.tmc.bei.business.opservice.param.ElecStatementPram;
import kd.tmc.bei.business.opservice.param.QueryBalanceReconciliationParam;
import kd.tmc.bei.business.opservice.param.ReceiptQueryParam;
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
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.service.EBServiceExecutor;
import kd.tmc.fbp.service.ebservice.service.IEBService;

/**
 * Facade over the bank-enterprise channel: each call takes its service from EBServiceFactory and
 * runs it with the base library's executor (status updates with UpdateStateServiceExecutor, which
 * never calls the bank). Up-transfer bills are paid, queried and updated one entry at a time.
 */
public class EBServiceFacadeImpl implements IEBServiceFacade {

    private static final Log logger = LogFactory.getLog(EBServiceFacadeImpl.class);

    /**
     * The only entity that is split per entry before calling the bank.
     */
    private static final String TRANS_UP = "bei_banktransupbill";

    private static <R> R execute(IEBService<R> service) {
        // A new executor is created for each call.
        return new EBServiceExecutor().execute(service);
    }

    /**
     * 按 BankBillMergeHandler 归类分批提交，isMerge 即是否银行付款（来自银行单据而非业务单据）
     */
    @Override
    public List<SyncStatusInfo> pay(List<DynamicObject> paylist, boolean isMerge) {
        List<SyncStatusInfo> results = new ArrayList<>(paylist.size());
        for (List<DynamicObject> group : BankBillMergeHandler.merge(paylist)) {
            // The first bill's entity decides the branch, so the whole group is handled as that
            // type.
            if (TRANS_UP.equals(group.get(0).getDynamicObjectType().getName())) {
                for (DynamicObject bill : group) {
                    for (DynamicObject entry : bill.getDynamicObjectCollection("entrys")) {
                        // Each entry is its own submission; an up-transfer bill with three entries
                        // makes three service calls.
                        results.addAll(execute(EBServiceFactory.getPayService(bill, entry, isMerge)));
                    }
                }
            } else {
                // Any other group is submitted as one batch in a single call.
                results.addAll(execute(EBServiceFactory.getPayService(group, isMerge)));
            }
        }
        return results;
    }

    /**
     * 按批次查询，每张单据返回一条结果（同批次单据结果相同）；isMerge 即是否强制查询（已完成的付款也查询）
     */
    @Override
    public List<EBResult> queryPay(List<DynamicObject> paylist, boolean isMerge) {
        List<EBResult> results = new ArrayList<>(paylist.size());
        // An empty list returns at once, which also avoids reading the first element.
        if (paylist.isEmpty()) {
            return results;
        }
        // The first bill's entity decides how the whole list is queried.
        String entityName = paylist.get(0).getDynamicObjectType().getName();
        if (TRANS_UP.equals(entityName)) {
            for (DynamicObject bill : paylist) {
                for (DynamicObject entry : bill.getDynamicObjectCollection("entrys")) {
                    results.add(execute(EBServiceFactory.getQueryPayService(bill, entry, isMerge)));
                }
            }
            return results;
        }
        String batchProp = AbstractBankBillService.getBatchProp(entityName);
        Map<String, List<DynamicObject>> batches = paylist.stream()
                .collect(Collectors.groupingBy(bill -> String.valueOf(bill.getString(batchProp))));
        for (List<DynamicObject> batch : batches.values()) {
            // One query runs per batch; for example, five bills in two batches make two calls and
            // five results.
            EBResult batchResult = execute(EBServiceFactory.getQueryPayService(batch, isMerge));
            for (DynamicObject bill : batch) {
                // Each bill gets its own result carrying its id and the batch's status code and
                // error, so callers can key results by bill id.
                EBResult result = new EBResult();
                result.setBankBillId((Long) bill.getPkValue());
                result.setStatusCode(batchResult.getStatusCode());
                result.setErrCode(batchResult.getErrCode());
                result.setErrMsg(batchResult.getErrMsg());
                results.add(result);
            }
        }
        return results;
    }

    /**
     * idOidMap: bill id to the target state of each payment (bill id or entry id); payIdList: the
     * bills the bank no longer knows, updated alike.
     */
    @Override
    public List<EBResult> updateStatus(DynamicObject[] paylist, List<Long> payIdList, Map<Long, Map<Long, String>> idOidMap) {
        logger.info("update pay state of bills {}, unknown to the bank: {}", idOidMap.keySet(), payIdList);
        // One executor is reused for every bill in this call.
        UpdateStateServiceExecutor executor = new UpdateStateServiceExecutor();
        List<EBResult> results = new ArrayList<>(paylist.length);
        for (DynamicObject bill : paylist) {
            Map<Long, String> statusMap = idOidMap.get((Long) bill.getPkValue());
            // A bill with no entry in idOidMap is skipped and produces no result.
            if (statusMap == null) {
                continue;
            }
            if (TRANS_UP.equals(bill.getDynamicObjectType().getName())) {
                for (DynamicObject entry : bill.getDynamicObjectCollection("entrys")) {
                    // Only the entries named in the status map are updated, and each one yields
                    // its own result.
                    if (statusMap.containsKey(entry.getLong("id"))) {
                        results.add(executor.execute(EBServiceFactory.getUpdateService(bill, entry, statusMap)));
                    }
                }
            } else {
                // Any other bill gets one update carrying the whole status map.
                results.add(executor.execute(EBServiceFactory.getUpdateService(bill, statusMap)));
            }
        }
        return results;
    }

    /**
     * Queries the live bank bills (not bit back) of the given source payment bills and reports
     * their pay state; a bill whose query failed carries that failure.
     */
    @Override
    public List<SyncStatusInfo> sync(String syncType, List<Long> sourceIds) {
        // Only bills of the given sources with isbitback 0 are synced.
        QFilter filter = new QFilter("sourcebillid", "in", sourceIds).and(new QFilter("isbitback", "=", "0"));
        // Ids are queried first, then the full bills are loaded with the metadata of syncType.
        Object[] ids = QueryServiceHelper.query(syncType, "id", filter.toArray()).stream().map(row -> row.get("id")).toArray();
        List<DynamicObject> bills = Arrays.asList(BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(syncType)));
        // Only non-success results are kept; if a bill id repeats, the merge keeps the first
        // result instead of making toMap throw.
        Map<Long, EBResult> failed = queryPay(bills, false).stream()
                .filter(result -> result.getStatusCode() != EBResultStatusCode.SUCCESS)
                .collect(Collectors.toMap(EBResult::getBankBillId, Function.identity(), (kept, duplicate) -> kept));
        // Infos are built from the reloaded bills, and only those with a failed query get that
        // failure's status code and message.
        List<SyncStatusInfo> infos = SyncStatusInfoFactory.createSyncStatusInfo(syncType, bills);
        for (SyncStatusInfo info : infos) {
            EBResult result = failed.get(info.getBankBillId());
            if (result != null) {
                info.setStatusCode(result.getStatusCode());
                info.setErrMsg(result.getErrMsg());
            }
        }
        return infos;
    }

    @Override
    public TransDetailResult downTransDetails(DetailQueryInfo queryInfo, DynamicObject... bankAccounts) {
        return execute(EBServiceFactory.getDetailQueryService(queryInfo));
    }

    @Override
    public BalanceResult queryBatchBalance(BalanceQueryInfo queryInfo, DynamicObject... bankAccounts) {
        return execute(EBServiceFactory.getBatchBalanceService(queryInfo));
    }

    @Override
    public ElecReceiptResult downReceipt(ReceiptQueryParam queryParam) {
        ReceiptQueryInfo queryInfo = new ReceiptQueryInfo(queryParam);
        // The org comes from the bank account's create org, so the parameter must carry a bank
        // account.
        queryInfo.setOrgId(queryParam.getBankAcct().getLong("createorg.id"));
        return execute(EBServiceFactory.getElecReceiptService(queryInfo));
    }

    @Override
    public EBGetLoginListResult getBankLoginList(DynamicObject bankAcct) {
        return execute(EBServiceFactory.getLoginListService(bankAcct));
    }

    @Override
    public EBResult syncBankAcct(DynamicObject bankAcct, boolean isCreate) {
        return execute(EBServiceFactory.syncBankAcct(bankAcct, isCreate));
    }

    @Override
    public EBResult syncBankAccts(List<DynamicObject> bankAcct, boolean isCreate) {
        return execute(EBServiceFactory.syncBankAccts(bankAcct, isCreate));
    }

    @Override
    public ElecBalanceResult queryElecBalance(ElecBalanceQueryParam queryParam) {
        return execute(EBServiceFactory.getElecBalanceQueryService(queryParam));
    }

    @Override
    public ElecBalanceResult matchElecBalance(DynamicObject bankAcct, Boolean isSubmit) {
        return execute(EBServiceFactory.getMatchElecBalanceService(bankAcct, isSubmit));
    }

    @Override
    public ELecStatementResult downElecStatement(ElecStatementPram queryParam) {
        return execute(EBServiceFactory.getElecStatementService(queryParam));
    }

    @Override
    public ElecBalanceResult queryElecBalanceAcc(ElecBalanceAccQueryParam queryParam) {
        return execute(EBServiceFactory.getElecBalanceAccQueryService(queryParam));
    }

    @Override
    public ElecBalanceResult commitBeElecBalanceAcc(BalanceReconciliationParam queryParam) {
        return execute(EBServiceFactory.getElecBalanceAccCommitBeService(queryParam));
    }

    @Override
    public ElecBalanceResult feedBackElecBalanceAcc(UpdateBalanceReconciliationParam queryParam) {
        return execute(EBServiceFactory.getElecBalanceAccFeedBackService(queryParam));
    }

    @Override
    public ElecBalanceResult syncElecBalanceAcc(QueryBalanceReconciliationParam queryParam) {
        return execute(EBServiceFactory.getElecBalanceAccSyncService(queryParam));
    }
}
