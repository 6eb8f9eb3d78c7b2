/*
 * Runs automatic matching of bank transaction details against business bills, or cancels it, as
 * one TCC distributed transaction. Both execute and cancel go through process. process derives
 * lock keys from the detail ids and bill ids, refuses the batch if any key is already locked,
 * splits the entries into a fund-business group and an other group, and builds serialized
 * parameter sets that share one version id. It then locks the keys and tries the detail, bill and
 * bank-journal branch services in an order that depends on the mode. It commits only if every try
 * succeeds.
 */
package kd.tmc.bei.business.service.factory.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.tcc.TCCSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.business.service.factory.IAutoMatchService;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 自动匹配基础实现
 */
public class AutoMatchServiceImpl implements IAutoMatchService {
    private static final Log LOGGER = LogFactory.getLog(AutoMatchServiceImpl.class);
    /**
     * Branch scene code sent with each bill-matching try. The fund-business group and the other
     * group both use this same service and code.
     */
    private static final String MATCH_BILL_BRANCH_SCENES_CODE = "matchbill";
    private static final String MATCH_BILL_SERVICE_NAME = "AutoMatchBillTCCService";

    private static final class Singleton {
        private static final AutoMatchServiceImpl INSTANCE = new AutoMatchServiceImpl();
    }

    public static AutoMatchServiceImpl getInstance() {
        return Singleton.INSTANCE;
    }

    @Override
    public void execute(List<AutoMatchInfoParam> tAutoMatchInfoList, String receivedWay,
                        Map<Object, String> tRuleNameMap, boolean doExecute, Set<Object> autoRecPayBizBillIdSet) {
        // Matching always passes isDeleteWork as true.
        process(tAutoMatchInfoList, receivedWay, tRuleNameMap, doExecute, autoRecPayBizBillIdSet, true);
    }

    @Override
    public void cancel(List<AutoMatchInfoParam> tAutoMatchInfoList, boolean isDeleteWork) {
        // Cancellation has no receiving way, rule names or pre-handled bill ids. setCommonParams
        // replaces the null map and set with empty ones.
        process(tAutoMatchInfoList, null, null, false, null, isDeleteWork);
    }

    /**
     * 处理匹配或取消
     *
     * @param tAutoMatchInfoList
     * @param receivedWay
     * @param tRuleNameMap
     * @param doExecute
     * @param autoRecPayBizBillIdSet
     * @param isDeleteWork
     */
    private void process(List<AutoMatchInfoParam> tAutoMatchInfoList, String receivedWay,
                         Map<Object, String> tRuleNameMap, boolean doExecute, Set<Object> autoRecPayBizBillIdSet, boolean isDeleteWork) {
        LOGGER.info("AutoMatchService,tAutoMatchInfoList:{},receivedWay:{},tRuleNameMap:{},doExecute:{},autoRecPayBizBillIdSet:{}",
                tAutoMatchInfoList, receivedWay, tRuleNameMap, doExecute, autoRecPayBizBillIdSet);

        CommonParam tmcParam = null;
        CommonParam fiParam = null;
        //匹配明细
        List<String> transDetailIds = tAutoMatchInfoList.stream().map(t -> String.valueOf(t.getTransDetailId())).distinct().collect(Collectors.toList());
        //匹配业务单据
        List<String> businessIds = tAutoMatchInfoList.stream().map(t -> EmptyUtil.isEmpty(t.getRecedBillEntryId()) ?t.getRecedBillId()+"" :t.getRecedBillEntryId()+"").distinct().collect(Collectors.toList());
        // A bill key is the entry id when EmptyUtil finds it non-empty, and the bill id otherwise.
        // For example, two entries on detail 100 with entry ids 7 and 8 give transDetailIds [100]
        // and businessIds [7, 8]. An empty input list stops here and opens no session.
        if (transDetailIds.isEmpty() || businessIds.isEmpty()) {
            return;
        }

        //判断明细是否被锁
        List<String> lockTransDetailIds = TxCheckUtil.getLocked(transDetailIds);
        // The whole batch is refused if any detail id is already held by another transaction.
        if (!lockTransDetailIds.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("\u8be5\u6279\u6b21\u4ea4\u6613\u660e\u7ec6\u5df2\u7ecf\u5728\u5339\u914d\u4e1a\u52a1\u5355\u636e\u4e2d\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002",
                    "AutoMatchService_0", "tmc-bei-mservice"));
        }

        //判断业务单据是否被锁
        List<String> lockBusinessIds = TxCheckUtil.getLocked(businessIds);
        // Same all-or-nothing check, applied to the bill keys and entry keys.
        if (!lockBusinessIds.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("\u8be5\u6279\u6b21\u4e1a\u52a1\u5355\u636e\u5df2\u7ecf\u5728\u5339\u914d\u5165\u8d26\u5904\u7406\u4e2d\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002",
                    "AutoMatchServiceImpl_1", "tmc-bei-business"));
        }

        //资金业务上下游分成2组
        List<AutoMatchInfoParam> tmcList = tAutoMatchInfoList.stream().filter(o -> {
            // Entries whose receiving bill type is listed in AutoMatchServiceHelper.mTmcDb form
            // the fund-business group. The next filter takes the complement, so every entry falls
            // into exactly one group.
            return AutoMatchServiceHelper.mTmcDb.contains(o.getRecedBillType());
        }).collect(Collectors.toList());
        List<AutoMatchInfoParam> fiList = tAutoMatchInfoList.stream().filter(o -> {
            return !AutoMatchServiceHelper.mTmcDb.contains(o.getRecedBillType());
        }).collect(Collectors.toList());

        // One global id is shared by the full parameter set and both group sets, so every branch
        // of this session carries the same version.
        String version = String.valueOf(DB.genGlobalLongId());
        // param holds the full entry list and drives the detail and bank-journal branches. The
        // group params only feed the bill branches.
        CommonParam param = createCommonParam(tAutoMatchInfoList);
        setCommonParams(param, receivedWay, tRuleNameMap, doExecute, autoRecPayBizBillIdSet, version, isDeleteWork);

        if (!tmcList.isEmpty()) {
            //非空的情况下用来匹配单据
            tmcParam = createCommonParam(tmcList);
            setCommonParams(tmcParam, receivedWay, tRuleNameMap, doExecute, autoRecPayBizBillIdSet, version, isDeleteWork);
        }

        if (!fiList.isEmpty()) {
            //非空的情况下用来匹配单据
            fiParam = createCommonParam(fiList);
            setCommonParams(fiParam, receivedWay, tRuleNameMap, doExecute, autoRecPayBizBillIdSet, version, isDeleteWork);
        }
        TCCSession session = DtxFactory.createTCC("bei_automatch");
        try {
            // businessIds becomes the combined list of bill keys followed by detail ids, and the
            // session locks all of them together.
            businessIds.addAll(transDetailIds);
            session.lock(businessIds);

            // Matching runs detail, then bills, then bank journal. Cancelling runs bills, then
            // bank journal, then detail.
            if (doExecute) {
                //匹配
                //1.匹配明细
                session.Try("tmc", "bei", "AutoMatchDetailTCCService", param, "matchdetail");
                //2.匹配业务单据
                if (tmcParam!=null) {
                    // A group param is null when its group is empty, so the bill branch for that
                    // group is skipped.
                    session.Try("tmc", "bei", MATCH_BILL_SERVICE_NAME, tmcParam, MATCH_BILL_BRANCH_SCENES_CODE); //非空的情况下用来匹配单据
                }
                if (fiParam!=null) {
                    session.Try("tmc", "bei", MATCH_BILL_SERVICE_NAME, fiParam, MATCH_BILL_BRANCH_SCENES_CODE); //非空的情况下用来匹配单据
                }

                //3.匹配银行流水
                session.Try("tmc", "bei", "AutoMatchBankJournalTCCService", param, "matchbankjournal");
            } else {
                //取消匹配
                //1.取消匹配业务单据
                if (tmcParam!=null) {
                    session.Try("tmc", "bei", MATCH_BILL_SERVICE_NAME, tmcParam, MATCH_BILL_BRANCH_SCENES_CODE); //非空的情况下用来匹配单据
                }
                if (fiParam!=null) {
                    session.Try("tmc", "bei", MATCH_BILL_SERVICE_NAME, fiParam, MATCH_BILL_BRANCH_SCENES_CODE); //非空的情况下用来匹配单据
                }

                //2.取消匹配银行流水
                session.Try("tmc", "bei", "AutoMatchBankJournalTCCService", param, "matchbankjournal");
                //3.取消匹配明细
                session.Try("tmc", "bei", "AutoMatchDetailTCCService", param, "matchdetail");
            }
        } catch (Exception e) {
            LOGGER.error("AutoMatchService tcc error", e);
            // Any exception in the try block rolls back the session, including a failure while
            // locking. Only the message is passed on, inside a KDBizException.
            session.rollback();
            throw new KDBizException(e.getMessage());
        }
        // Commit is reached only when no step above threw.
        session.commit();
    }

    private CommonParam createCommonParam(List<AutoMatchInfoParam> tAutoMatchInfoList) {
        CommonParam param = new CommonParam();
        // The list is passed to the branch services as a JSON string under the key
        // AutoMatchInfoList.
        param.put("AutoMatchInfoList", SerializationUtils.toJsonString(tAutoMatchInfoList));
        return param;
    }

    private void setCommonParams(CommonParam param, String receivedWay, Map<Object, String> tRuleNameMap, boolean doExecute, Set<Object> autoRecPayBizBillIdSet,
                                 String version, boolean isDeleteWork) {
        param.put(AutoMatchServiceHelper.RECEREDWAY, receivedWay);
        // A null rule map or bill id set is replaced with an empty one, so every parameter set
        // carries non-null values under these keys.
        if (tRuleNameMap == null) {
            tRuleNameMap = new HashMap<>(2);
        }
        param.put(AutoMatchServiceHelper.RULENAME, tRuleNameMap);
        param.put(AutoMatchServiceHelper.DOEXECUTE, doExecute);
        if (autoRecPayBizBillIdSet == null) {
            autoRecPayBizBillIdSet = new HashSet<>();
        }
        param.put(AutoMatchServiceHelper.AUTORECPAYBIZBILLID, autoRecPayBizBillIdSet);

        param.put("version", version);
        param.put(AutoMatchServiceHelper.IS_DELETE_WORK, isDeleteWork);
    }
}
