/*
 * Matches unmatched electronic receipts (bei_elecreceipt) of each bank account to transaction
 * details (bei_transdetail), then saves both sides. An SQL count decides the path: up to onceCount
 * receipts are handled in one pass, while more are read sorted by bizdate, grouped by day, and
 * each day is split into chunks of onceCount. Each pass first pairs receipts and details with
 * equal receipt numbers. It then sends the leftover receipts through CompareApi rule comparison
 * against unmatched details in their date range. Matched pairs build up in two parallel lists and
 * are saved five pairs per new transaction, with retries.
 */
package kd.tmc.bei.business.opservice.elec;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.bei.common.enums.ReceiptMatchTypeEnum;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.compare.api.CompareApi;
import kd.tmc.fbp.common.compare.api.impl.CompareApiImpl;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.DateUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 银企对账匹配，按银行账号、交易日期分批处理
 */
public class ElecMatchDetailService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(ElecMatchDetailService.class);

    /**
     * Used both as the receipt count at or below which one pass is enough and as the chunk size
     * for each day's receipt ids.
     */
    private int onceCount = 200;

    /**
     * Number of detail ids sent to CompareApi in one comparison call.
     */
    private static final int RULE_COMPARE_BATCH = 100;

    /** 银行账户调度的 receiptmatch 操作：逐个账户匹配 */
    @Override
    public void process(DynamicObject[] dataEntities) {
        // Accounts are matched one after another, and each one writes its outcome into the shared
        // operationResult.
        for (DynamicObject accountBank : dataEntities) {
            doMatchDetail(accountBank, operationResult);
        }
    }

    public void doMatchDetail(DynamicObject accountBank, OperationResult operationResult) {
        long acctId = accountBank.getLong("id");
        List<OperateErrorInfo> errorInfos = new ArrayList<>();
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        // The SQL count uses the same conditions as getReceiptFilter (this account, fismatch '0',
        // receipt number not a single space), so it predicts how many receipts that filter loads.
        int totalCount = getReceiptCount(acctId);
        logger.info("do Mathch Detail：" + totalCount + " acctId " + acctId);
        if (totalCount > 0) {
            // Example: 150 unmatched receipts give one doMatch over the whole filter, while 450
            // take the per-day path below.
            if (totalCount <= onceCount) {
                doMatch(acctId, getReceiptFilter(acctId));
            } else {
                List<Long> receiptIdList = new ArrayList<>();
                // Only id, receiptno and bizdate are read here. Sorting by bizdate first puts
                // receipts of the same day next to each other, which the grouping loop depends on.
                DataSet receiptSet = QueryServiceHelper.queryDataSet(this.getClass() + " match",
                        "bei_elecreceipt",
                        "id,receiptno,bizdate",
                        getReceiptFilter(acctId).toArray(),
                        "bizdate,creditamount,debitamount");
                try {
                    Iterator<Row> receiptRows = receiptSet.iterator();
                    Date bizdate = null;
                    while (receiptRows.hasNext()) {
                        Row receiptRow = receiptRows.next();
                        // 查询结果按交易日期排序，逐日分组匹配
                        if(bizdate == null){
                            bizdate = receiptRow.getDate("bizdate");
                        }
                        // Example: dates D1, D1, D2 collect the two D1 ids. When D2 arrives, the
                        // D1 group is matched and cleared, and D2 starts the next group.
                        if(DateUtils.isSameDay(bizdate,receiptRow.getDate("bizdate"))){
                            // 相同交易日期的数据先缓存，不进行匹配
                            receiptIdList.add(receiptRow.getLong("id"));
                        }else {
                            // 不是同一天的数据就进行匹配
                            doMatchBizDate(acctId, receiptIdList);
                            // Clearing after matching keeps one day's ids from being matched again
                            // with the next day's group.
                            receiptIdList.clear();
                            bizdate = receiptRow.getDate("bizdate");
                            receiptIdList.add(receiptRow.getLong("id"));
                        }
                    }
                    // The last day's group never reaches the else branch, so it is still waiting
                    // here.
                    if(receiptIdList.size()>0){
                        // 把最后剩下的数据进行匹配
                        doMatchBizDate(acctId, receiptIdList);
                    }
                } finally {
                    if (receiptSet != null) {
                        receiptSet.close();
                    }
                }
            }
        } else {
            // An account with no unmatched receipts gets an Error-level info, but the result below
            // is still marked successful.
            operateErrorInfo.setLevel(ErrorLevel.Error);
            operateErrorInfo.setMessage(new BeiBizResource().getNoUnmatChreceipt());
            operateErrorInfo.setPkValue(acctId);
            errorInfos.add(operateErrorInfo);
        }
        if (errorInfos.size() > 0) {
            // Success stays true even with error infos; they are attached without a popup message.
            operationResult.setSuccess(true);
            operationResult.setAllErrorInfo(errorInfos);
            operationResult.setShowMessage(false);
        } else {
            operationResult.setSuccess(true);
        }
    }

    private void doMatchBizDate(long acctId, List<Long> receiptIdList){
        // Example: 450 ids on one day with onceCount 200 give chunks of 200, 200 and 50. Each
        // chunk's saves finish before the next chunk loads details, so details saved as matched
        // are already excluded by the ismatchereceipt filter.
        List<List<Long>> receiptPart = Lists.partition(receiptIdList, onceCount);
        for (int i = 0; i < receiptPart.size(); i++) {
            QFilter receiptFilter = new QFilter("id", "in", receiptPart.get(i));
            doMatch(acctId, receiptFilter);
        }
    }

    private void doMatch(long acctId, QFilter receiptFilter) {
        // Loads the fields that setMatchReceipt writes, including the matchdetailentry rows, so
        // the receipts can be saved back whole.
        DynamicObject[] receiptColl = BusinessDataServiceHelper.load("bei_elecreceipt",
                "id,company,accountbank,currency,creditamount,debitamount,description,oppunit,oppbanknumber,"
                        + "oppbank,amount,creditdebitflag,bizdate,receiptno,ismatch,transdetailid,bankcheckflag," +
                        "matchdetailentry,matchdetailentry.e_transdetailid,matchdetailentry.e_bankcheckflag,"
                        + "matchtype,matcher,matchtime",
                receiptFilter.toArray(), "bizdate,creditamount,debitamount");
        if (receiptColl.length > 0) {
            List<DynamicObject> receiptList = new ArrayList<>(receiptColl.length);
            List<DynamicObject> detailList = new ArrayList<>(receiptColl.length);
            Map<Object, DynamicObject> receiptMap = new HashMap<>(16);
            List<Object> matchDetailIds = new ArrayList<>(receiptColl.length);
            // Candidate details belong to this account, are not yet matched to a receipt, are not
            // flagged isnoreceipt and have a receipt number. The filter is narrowed to this
            // chunk's receipt numbers when at least one is non-blank.
            QFilter detailFilter = getDetailFilter(acctId);
            Set<String> receiptnoSet = Arrays.stream(receiptColl).map(t -> t.getString("receiptno")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
            if(CollectionUtils.isNotEmpty(receiptnoSet)){
                detailFilter.and("receiptno","in", receiptnoSet);
            }
            DynamicObject[] detailColl = BusinessDataServiceHelper.load("bei_transdetail",
                    "id,company,accountbank,currency,creditamount,debitamount,description,oppunit,oppbanknumber,"
                            + "oppbank,bizdate,receiptno,ismatchereceipt,bankcheckflag",
                    detailFilter.toArray(), "bizdate,creditamount,debitamount");
            if (detailColl.length > 0) {
                // A nested scan that compares every receipt with every candidate detail; the cost
                // grows with receipts times details.
                for (int i = 0; i < receiptColl.length; i++) {
                    DynamicObject receipt = receiptColl[i];
                    String receiptNo = receipt.getString("receiptno");
                    List<DynamicObject> matchedDetailList = new ArrayList<>(1);
                    for (int j = 0; j < detailColl.length; j++) {
                        DynamicObject detail = detailColl[j];
                        String detailReceiptNo = detail.getString("receiptno");
                        // Exact match is by equal receipt number, and only the first detail found
                        // is taken. A detail already matched in this batch is skipped, so one
                        // detail is linked to one receipt.
                        if (detailReceiptNo.compareTo(receiptNo) == 0 && !matchDetailIds.contains(detail.getPkValue())) {
                            matchedDetailList.add(detail);
                            break;
                        }
                    }

                    if (matchedDetailList.size() > 0) {
                        DynamicObject detail = matchedDetailList.get(0);
                        setMatchReceipt(receipt, detail, ReceiptMatchTypeEnum.ACCURATE.getValue());
                        receiptList.add(receipt);
                        detailList.add(detail);
                        matchDetailIds.add(detail.getPkValue());

                    } else {
                        // Receipts with no exact match are kept by primary key for rule matching.
                        receiptMap.put(receipt.getPkValue(),receipt);
                    }
                }
                receiptColl = null;
                detailColl = null;
            } else {
                // With no candidate details, every receipt goes to rule matching. The merge
                // function keeps the first receipt if a key repeats.
                receiptMap = Arrays.stream(receiptColl).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity(),(p, q) -> p));
            }
            // 未精确匹配的回单再按规则匹配
            ruleMatchReceipt(acctId, receiptMap, matchDetailIds, receiptList, detailList);
            // receiptList and detailList are always appended in pairs, so index i of one matches
            // index i of the other. Partitioning both by 5 keeps each pair in the same batch.
            // Example: 12 pairs give batches of 5, 5 and 2.
            if (receiptList.size() > 0 && detailList.size() > 0) {
                List<List<DynamicObject>> receiptPart = Lists.partition(receiptList, 5);
                List<List<DynamicObject>> detailPart = Lists.partition(detailList, 5);
                for (int i = 0; i < receiptPart.size(); i++) {
                    // Each batch gets up to three save attempts, so a failing batch does not stop
                    // the other batches.
                    updateReceiptDetail(receiptPart.get(i), detailPart.get(i), 3);
                }
            }
        } else {
            logger.info("doMatch acctId:" + acctId + " , receiptColl is empty");
        }
    }

    /**
     * Saves one batch of receipts and their details in a new transaction. On failure it rolls back
     * and calls itself again once the transaction has closed. Example: with retryNum 3 there are
     * at most three attempts, and the error is logged only when the third fails. After that
     * nothing is thrown and the batch stays unsaved.
     */
    private void updateReceiptDetail(List<DynamicObject> receipts, List<DynamicObject> details, int retryNum) {
        boolean failed = false;
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // Receipts go through save because they gained new entry rows; details only change
                // fields, so they go through update.
                SaveServiceHelper.save(receipts.toArray(new DynamicObject[0]));
                SaveServiceHelper.update(details.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                // 仅最后一次重试失败时记录日志
                if (1 == retryNum) {
                    logger.error(e);
                }
                failed = true;
            }
        }
        // 事务关闭后再重试
        if (failed && retryNum - 1 > 0) {
            updateReceiptDetail(receipts, details, retryNum - 1);
        }
    }

    /**
     * Rule-matches the receipts left after exact matching, adding matched pairs to receiptList and
     * detailList, which doMatch saves afterwards.
     */
    private void ruleMatchReceipt(long acctId, Map<Object, DynamicObject> receiptMap, List<Object> matchDetailIds,
                                  List<DynamicObject> receiptList, List<DynamicObject> detailList) {
        if(CollectionUtils.isEmpty(receiptMap.keySet())){
            return;
        }
        // Only ids are loaded here, filtered to the date range of the remaining receipts; full
        // detail rows are loaded later in doCompare.
        Map<Object, DynamicObject> detailMap = BusinessDataServiceHelper.loadFromCache("bei_transdetail", "id",
                getRuleDetailFilter(acctId,receiptMap.values()).toArray(),"bizdate,creditamount,debitamount");
        // Details exact-matched in this pass are not saved yet, so the ismatchereceipt filter
        // cannot exclude them; this list does.
        List<Object> details = detailMap.keySet().stream().filter(t -> !matchDetailIds.contains(t)).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(details)){
            // 如果交易明细都已经精确匹配完成，则不需要参与匹配
            return;
        }
        logger.info("ruleMatchReceipt acctId:"+acctId + " , detail size:"+details.size());
        ArrayList<Object> receipts = new ArrayList<>(receiptMap.keySet());
        // Example: 250 details give comparisons over 100, 100 and 50. Matched receipts are removed
        // from receipts between batches, so a receipt is paired at most once.
        List<List<Object>> detailPart = Lists.partition(details, RULE_COMPARE_BATCH);
        for (int i = 0; i < detailPart.size(); i++) {
            if(CollectionUtils.isEmpty(receipts)){
                logger.info("match batch finish");
                // 回单Id为空，说明已经全部匹配，不需要再进行匹配
                break;
            }
            logger.info("ruleMatchReceipt acctId:"+acctId + " , receipt size: "+receipts.size() + " doCompare:"+i);
            doCompare(receipts,detailPart.get(i),receiptMap, receiptList, detailList);
        }
    }

    /**
     * Only the first source id and first target id of each CompareResult are used. A matched
     * receipt id is removed from the caller's receiptIds list, which changes what later batches
     * compare.
     */
    private void doCompare(List<Object> receiptIds, List<Object> detailIds, Map<Object, DynamicObject> receiptMap, List<DynamicObject> receiptList, List<DynamicObject> detailList) {
        CompareApi compareApi = new CompareApiImpl();
        List<CompareResult> compareResults = compareApi.compare(receiptIds,detailIds,"bei_elecreceipt", "bei_transdetail",
                "company");
        Map<Object,DynamicObject> tranReceiptMap = new HashMap<>(compareResults.size());
        for (CompareResult compareResult : compareResults) {
            Set<Object> elecIdSet = compareResult.getSrcIdSet();
            Set<Object> tranIdSet = compareResult.getTarIdSet();
            if(elecIdSet.size() > 0 && tranIdSet.size() > 0){
                Object elecId = elecIdSet.iterator().next();
                Object tranId = tranIdSet.iterator().next();
                DynamicObject receipt = receiptMap.get(elecId);
                // Skips results whose receipt is not among the ones waiting for rule matching, or
                // whose target id is not a Long.
                if(ObjectUtils.anyNull(receipt,tranId)  || !(tranId instanceof Long)){
                    continue;
                }
                tranReceiptMap.put(tranId,receipt);
                // 一个回单只可能对应一个交易明细
                receiptIds.remove(elecId);
            }
        }
        if(CollectionUtils.isEmpty(tranReceiptMap.keySet())){
            return;
        }
        QFilter qFilter = new QFilter("id","in", tranReceiptMap.keySet());
        // Reloads the full rows of the matched details, because the cache lookup in
        // ruleMatchReceipt only loaded ids.
        DynamicObject[] detailColl = BusinessDataServiceHelper.load("bei_transdetail",
                "id,company,accountbank,currency,creditamount,debitamount,description,oppunit,oppbanknumber,"
                        + "oppbank,bizdate,receiptno,ismatchereceipt,bankcheckflag",
                qFilter.toArray(), "receiptno");
        for (DynamicObject detail : detailColl) {
            DynamicObject receipt = tranReceiptMap.get(detail.getPkValue());
            setMatchReceipt(receipt,detail,ReceiptMatchTypeEnum.PARSE.getValue());
            // Rule-matched details take the receipt's number, so after saving they carry the same
            // receiptno as their receipt.
            detail.set("receiptno", receipt.get("receiptno"));
            receiptList.add(receipt);
            detailList.add(detail);
        }
    }

    /**
     * Works only in memory; saving happens later in updateReceiptDetail. It copies currency,
     * amounts, counterparty and description from the detail onto the receipt, adds a match entry
     * with the detail id and bank check flag, records match type, user and time, and marks both
     * sides as matched.
     */
    private void setMatchReceipt(DynamicObject receipt, DynamicObject detail, String matchType) {
        receipt.set("ismatch", "1");
        receipt.set("currency", detail.getDynamicObject("currency"));

        DynamicObjectCollection matchdetailentry = receipt.getDynamicObjectCollection("matchdetailentry");
        DynamicObject entry = matchdetailentry.addNew();
        entry.set("e_transdetailid", detail.getLong("id"));
        entry.set("e_bankcheckflag", detail.getString("bankcheckflag"));
        BigDecimal debitamount = detail.getBigDecimal("debitamount");
        receipt.set("debitamount", debitamount);
        BigDecimal creditamount = detail.getBigDecimal("creditamount");
        receipt.set("creditamount", creditamount);
        // Example: debit 100 and credit 0 give amount 100 with flag "1", while debit 0 and credit
        // 50 give amount 50 with flag "2".
        if (debitamount.compareTo(BigDecimal.ZERO)>0) {
            receipt.set("amount", debitamount);
            receipt.set("creditdebitflag", "1");
        } else {
            receipt.set("amount", creditamount);
            receipt.set("creditdebitflag", "2");
        }
        receipt.set("oppunit", detail.getString("oppunit"));
        receipt.set("oppbanknumber", detail.getString("oppbanknumber"));
        receipt.set("oppbank", detail.getString("oppbank"));
        receipt.set("description", detail.getString("description"));
        receipt.set("matchtype", matchType);
        receipt.set("matcher", RequestContext.get().getCurrUserId());
        receipt.set("matchtime", new Date());
        detail.set("ismatchereceipt", "1");
    }

    private int getReceiptCount(long acctId) {
        String sql = "select count(*) as count from t_bei_elecreceipt where faccountbankid=? and fismatch='0' and freceiptno<>' '";
        // Runs raw SQL on the TMC route; the handler keeps the count of the last row read and
        // returns 0 if there is none.
        return DB.query(DBRouteConst.TMC, sql, new Object[]{acctId}, new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws Exception {
                int count = 0;
                while (rs.next()) {
                    count = rs.getInt("count");
                }
                return count;
            }
        });
    }

    /**
     * Filter for exact-match candidates; doMatch narrows it further by receipt number.
     */
    private QFilter getDetailFilter(long acctId) {
        QFilter filter = new QFilter("ismatchereceipt", "=", "0");
        filter.and("accountbank", "=", acctId);
        filter.and("isnoreceipt", "=", "0");
        filter.and("receiptno", "<>", "");
        return filter;
    }

    /**
     * 参与规则匹配的交易明细
     * @param acctId 银行账户id
     * @param receipts 待规则匹配的回单，用其交易日期范围过滤交易明细
     * @return 交易明细过滤条件
     */
    private QFilter getRuleDetailFilter(long acctId, Collection<DynamicObject> receipts){
        QFilter filter = new QFilter("ismatchereceipt", "=", "0");
        filter.and("accountbank", "=", acctId);
        // Unlike getDetailFilter, this does not test isnoreceipt and only requires a non-null
        // receipt number.
        filter.and("receiptno", "is not null", null);
        // Example: receipts dated the 3rd, 5th and 4th give a range from the 3rd to the end of the
        // 5th.
        Optional<Date> maxOpt = receipts.stream().map(t -> t.getDate("bizdate")).filter(Objects::nonNull).max(Date::compareTo);
        Optional<Date> minOpt = receipts.stream().map(t -> t.getDate("bizdate")).filter(Objects::nonNull).min(Date::compareTo);
        // If no receipt has a bizdate, no date limit is added.
        if(maxOpt.isPresent() && minOpt.isPresent()){
            Date startTime = minOpt.get();
            Date endTime = maxOpt.get();
            // 结束日期补足时间部分，以包含结束日期当天的数据
            endTime = DateUtils.getDataFormat(endTime,false);
            filter.and("bizdate", ">=", startTime).and("bizdate", "<=", endTime);
        }
        return filter;
    }

    private QFilter getReceiptFilter(long acctId) {
        QFilter filter = new QFilter("accountbank", "=", acctId);
        filter.and("ismatch", "=", "0");
        // Must match the freceiptno<>' ' condition in getReceiptCount so the count and the loaded
        // receipts agree.
        filter.and("receiptno", "<>", " ");
        return filter;
    }


}
