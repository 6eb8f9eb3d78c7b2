/*
 * Audits pay-status update bills against the live bank state and writes the requested entry
 * statuses back to the source bills. beforeProcess asks the bank about every referenced source
 * bill and fills directUpdateIdList and syncErrorInfoMap, which getUpdateMap reads later, so both
 * phases must run on the same instance and in that order. afterProcess hands each sourcetype group
 * to updateStatus, which marks every update entry SUCCESS or FAILED and sends the surviving target
 * statuses through the source entity's "updatestatus" operation. Update bills whose source
 * operation fails with the getErrorInfoStr message are put back to submitted status before
 * everything is saved.
 */
package kd.tmc.bei.business.opservice.banktrans;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.SucessFailStateEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.errorcode.EBBizErrorCode;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class UpdateStateAuditService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(UpdateStateAuditService.class);
    /**
     * 直接更新的单据id列表
     */
    private List<Long> directUpdateIdList = new ArrayList<>();
    /**
     * 单据回更明细
     */
    private Map<Long, Map<Long, String>> updateStatusMap = new HashMap<>();
    /**
     * 向银行查询失败的单据错误信息
     */
    private Map<Long, String> syncErrorInfoMap = new HashMap<>();
    /**
     * 修改失败的单据id，其单据状态重置为已提交
     */
    private final Set<Long> modifyErrorBillIds = new HashSet<>(16);
    /**
     * Adds the header and entry fields the later phases read: each entry's source bill and entry
     * ids, plus the requested, recorded and operation statuses.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("sourcetype");
        selector.add("sourcebillid");
        selector.add("entrys");
        selector.add("statusnew");
        selector.add("paystatus");
        selector.add("opstatus");
        selector.add("sourceentryid");
        selector.add("errmsg");
        selector.add("e_sourcebillid");//来源单据id
        selector.add("e_sourcebillno");//来源单据编号
        return selector;
    }

    @Override
    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
        super.beforeProcess(dataEntities);

        // 收集实体和需要查询的源id
        EBBizErrorCode ebBizErrorCode = new EBBizErrorCode();

        // 对更新数据进行分组
        // 相同实体的在一起执行
        Map<String, List<DynamicObject>> groupedList = dataEntities.stream().map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.groupingBy(o -> o.getString("sourcetype")));
        // Each sourcetype is handled as one batch, so the source bills of one entity type are
        // loaded and queried at the bank together.
        for (Map.Entry<String, List<DynamicObject>> grpEntry : groupedList.entrySet()) {
            List<DynamicObject> grpUpdateList = grpEntry.getValue();
            String sourceType = grpEntry.getKey();
            List<Long> srcBillIds = new ArrayList<>(10);
            // 获取源单id
            grpUpdateList.forEach(s -> {
                List<Long> collect = s.getDynamicObjectCollection("entrys").stream().map(e -> e.getLong("e_sourcebillid")).collect(Collectors.toList());
                srcBillIds.addAll(collect);
            });
            // 银行付款单：对目标状态为TF的单据发起重复控制检查
            if ("bei_bankpaybill".equals(sourceType)) {
                // Only entries whose requested status is TF trigger the duplicate-control check.
                // Their bills are re-read for account and currency so inspectRepeatCtrl can group
                // them.
                List<Long> needInspectBillIds = new ArrayList<>(10);
                // 目标状态为TF的源单id
                grpUpdateList.forEach(s -> {
                    List<Long> collect = s.getDynamicObjectCollection("entrys").stream()
                            .filter(e -> BeBillStatusEnum.TF.getValue().equals(e.getString("statusnew")))
                            .map(e -> e.getLong("e_sourcebillid")).collect(Collectors.toList());
                    needInspectBillIds.addAll(collect);
                });
                DynamicObjectCollection bankPayBills = QueryServiceHelper.query("bei_bankpaybill",
                        "id,accountbank.id,currency.id",
                        new QFilter[]{new QFilter("id", "in", needInspectBillIds)});
                // 发送重复控制检查mq
                inspectRepeatCtrl(bankPayBills);
            }
            // 查询源单
            DynamicObject[] srcDataList = TmcDataServiceHelper.load(srcBillIds.toArray(), EntityMetadataCache.getDataEntityType(sourceType));

            // 向银行查询源单数据
            List<EBResult> resultList = EBServiceFacadeFactory.getBankService().queryPay(Arrays.asList(srcDataList), false);
            // A successful result needs nothing. An unknown-batch error puts the bill in
            // directUpdateIdList, which is later passed to the updatestatus operation. Any other
            // failure stores the bank's message by bill id, for getUpdateMap.
            for (EBResult result : resultList) {
                if (result.getStatusCode() == EBResultStatusCode.SUCCESS) {

                    continue;
                }
                // 如果是未知批次，则不处理，后续直接更新
                if (ebBizErrorCode.UNKNOWN_BATCH().equals(result.getErrCode())) {
                    // 未知批次，直接更新
                    directUpdateIdList.add(result.getBankBillId());
                    continue;
                }

                syncErrorInfoMap.put(result.getBankBillId(), result.getErrMsg());
            }
        }
    }

    /**
     * Runs updateStatus per sourcetype, then resets each bill recorded in modifyErrorBillIds to
     * submitted. It saves all bills, so the opstatus and errmsg values written on entries during
     * the update are persisted too.
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);

        // 对更新数据进行分组
        // 相同实体的在一起执行
        Map<String, List<DynamicObject>> groupedList =
                Arrays.stream(dataEntities).collect(Collectors.groupingBy(o -> o.getString("sourcetype")));
        for (Map.Entry<String, List<DynamicObject>> grpEntry : groupedList.entrySet()) {
            String sourceType = grpEntry.getKey();
            updateStatus(grpEntry.getValue(), sourceType);
        }
        for (DynamicObject dataEntity : dataEntities) {
            if (modifyErrorBillIds.contains(dataEntity.getLong("id"))) {
                dataEntity.set("billstatus", BillStatusEnum.SUBMIT.getValue());
            }
        }
        SaveServiceHelper.save(dataEntities);
    }

    /**
     * Does nothing; the work is split between beforeProcess and afterProcess.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {

    }

    /**
     * 分组更新单据状态
     *
     * @param updateStatusDataList updateStatusDataList
     * @param sourceType           来源单据实体
     */
    private void updateStatus(List<DynamicObject> updateStatusDataList, String sourceType) {

        // Loads the group's source bills and checks every update entry against its source bill.
        // Bills with something to change go through one updatestatus call; the rest only have
        // their updating flag cleared and are saved.
        List<Long> srcBillIds = new ArrayList<>(10);
        // 收集需要更新的源单id
        updateStatusDataList.forEach(s -> {
            List<Long> collect = s.getDynamicObjectCollection("entrys").stream().map(e -> e.getLong("e_sourcebillid")).collect(Collectors.toList());
            srcBillIds.addAll(collect);
        });
        // 查询源单
        DynamicObject[] srcDataList = TmcDataServiceHelper.load(srcBillIds.toArray(), EntityMetadataCache.getDataEntityType(sourceType));
        Map<Object, DynamicObject> srcDataMap = Arrays.stream(srcDataList).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        List<DynamicObject> notUpdateSrcDataList = new ArrayList<>(updateStatusDataList.size());
        List<Long> needUpdateSrcIdList = new ArrayList<>(updateStatusDataList.size());
        // Maps each source bill id to the update bill that targets it, so a failed source bill can
        // be traced back to the update bill to reset. When several update bills target one source,
        // the last one wins.
        final Map<Long, Long> idRecord = new HashMap<>(16);
        for (DynamicObject updateStatusData : updateStatusDataList) {
            DynamicObjectCollection entrys = updateStatusData.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entrys) {
                Long sourceId = entry.getLong("e_sourcebillid");
                DynamicObject srcData = srcDataMap.get(sourceId);

                // 计算需要回更的分录状态，并记录分录的操作结果
                Map<Long, String> updateMap = getUpdateMap(updateStatusData, srcData);
                // getUpdateMap receives the whole update bill, not the current entry. A non-empty
                // result means at least one entry still matches the bank state and should be
                // written back.
                if (updateMap.size() > 0) {
                    // updateStatusMap is an instance field, so it still holds entries from earlier
                    // sourcetype groups, and the JSON sent below covers all of them.
                    updateStatusMap.put(sourceId, updateMap);
                    // Keeps a source bill from being sent twice when several entries point to it.
                    if (!needUpdateSrcIdList.contains(sourceId)) {
                        needUpdateSrcIdList.add(srcData.getLong("id"));
                    }
                    idRecord.put(sourceId, updateStatusData.getLong("id"));

                } else {
                    // 无需更新的源单，清除更新中标记
                    srcData.set("isupdatingstatus", 0);
                    // Saved in one batch at the end of this method, after the operation call.
                    notUpdateSrcDataList.add(srcData);
                }
            }
        }

        // 更新字段状态
        if (needUpdateSrcIdList.size() > 0) {
            // The operation receives the target statuses as JSON under entryaimstatus and the
            // unknown-batch bill ids under directUpdateIdList. When the current operation carries
            // an appnumber, that value is passed as currbizappid.
            OperateOption option = OperateOption.create();
            // 获取当前操作的appnumber传入操作option中
            Map<String, String> operationVariable = getOperationVariable();
            if (null != operationVariable && operationVariable.size() > 0) {
                String appId = operationVariable.get("appnumber");
                if (EmptyUtil.isNotEmpty(appId)) {
                    option.setVariableValue("currbizappid", appId);
                }
            }
            option.setVariableValue("entryaimstatus", JSON.toJSONString(updateStatusMap));
            option.setVariableValue("directUpdateIdList", JSON.toJSONString(directUpdateIdList));
            logger.info("--------修改付款状态，银行付款单，entryaimstatus" + JSON.toJSONString(updateStatusMap));
            OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow("updatestatus", sourceType,
                    needUpdateSrcIdList.toArray(), option);
            // Failures are read from the returned result's error list; each error is keyed by the
            // source bill's primary key.
            List<OperateErrorInfo> opErrInfoList = result.getAllErrorInfo();
                for (OperateErrorInfo errorInfo : opErrInfoList) {
                    Long srcBillId = (Long) errorInfo.getPkValue();
                    // An error containing the getErrorInfoStr text sends the owning update bill,
                    // found through idRecord, back to submitted status in afterProcess.
                    if (errorInfo.getMessage().contains(getErrorInfoStr())) {
                        modifyErrorBillIds.add(idRecord.get(srcBillId));
                    }
                    Map<Long, String> statusMap = updateStatusMap.get(srcBillId);
                    // 按来源分录id索引回更分录
                    Map<Long, DynamicObject> updateStatusEntryMap = updateStatusDataList.stream()
                            .map(o -> o.getDynamicObjectCollection("entrys")).flatMap(Collection::stream)
                            .collect(Collectors.toMap(o -> o.getLong("sourceentryid"), Function.identity(), (a, b) -> a));
                    // The keys of statusMap come from getUpdateMap and are matched against each
                    // update entry's sourceentryid. On a duplicate sourceentryid the first entry
                    // is kept. Each match gets FAILED and the operation's message.
                    for (Long srcEntryId : statusMap.keySet()) {
                        //进行分录数据id查找
                        DynamicObject entry = updateStatusEntryMap.get(srcEntryId);
                        //可能找不到分录
                        if (entry != null) {
                            entry.set("opstatus", SucessFailStateEnum.FAILED.getValue());
                            entry.set("errmsg", errorInfo.getMessage());
                        }
                    }
                }
        }
        // Saves the source bills that only had their updating flag cleared.
        if (notUpdateSrcDataList.size() > 0) {
            SaveServiceHelper.save(notUpdateSrcDataList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 构造需要回更的分录状态，并在回更分录上记录操作结果或错误信息
     *
     * @param updateStatusData 回更的数据
     * @param srcData          目标数据
     * @return 回刷信息
     */
    private Map<Long, String> getUpdateMap(DynamicObject updateStatusData, DynamicObject srcData) {
        // The result maps a key to the requested status. It is empty when nothing should be
        // written back, which updateStatus treats as clearing the updating flag only.
        String sourceType = srcData.getDataEntityType().getName();
        long srcBillId = srcData.getLong("id");
        // 向银行查询时的异常
        boolean syncErr = syncErrorInfoMap.containsKey(srcBillId);
        String errMsg = syncErrorInfoMap.get(srcBillId);
        Map<Long, String> updateMap;

        // 1.bei_banktransupbill,2.bei_banktransdownbill,3.bei_bankagentpay
        if (StringUtils.equals(sourceType, "bei_banktransupbill")
                || StringUtils.equals(sourceType, "bei_banktransdownbill")
                || StringUtils.equals(sourceType, "bei_bankagentpay")) {

            DynamicObjectCollection targetEntries = srcData.getDynamicObjectCollection("entrys");
            DynamicObjectCollection currEntries = updateStatusData.getDynamicObjectCollection("entrys");
            // Only entries whose requested status differs from the recorded pay status are
            // considered, each paired with the source entry whose id string equals its
            // sourceentryid. Example: paystatus A and statusnew B with source entry status A gives
            // SUCCESS and sourceentryid → B. With source entry status C, the entry gets FAILED
            // with the status-changed message and no map key.
            updateMap = currEntries.stream()
                    //筛选两个状态不一致的
                    .filter(o -> !Objects.equals(o.get("statusnew"), o.get("paystatus")))
                    // 1.按来源分录id匹配目标分录
                    .flatMap(c -> targetEntries.stream().filter(t -> c.getString("sourceentryid").equals(t.getString("id"))).map(t -> Pair.of(c, t)))
                    //2.字段更新
                    .map(o -> {
                        DynamicObject currEntry = o.getLeft();
                        DynamicObject targetEntry = o.getRight();
                        // A bank query error fails the entry with the bank's message for every
                        // type except bei_banktransupbill, whose entries still go through the
                        // status comparison.
                        if (syncErr && !StringUtils.equals(sourceType, "bei_banktransupbill")) {
                            currEntry.set("opstatus", SucessFailStateEnum.FAILED.getValue());
                            currEntry.set("errmsg", errMsg);
                            return null;
                        }


                        //此时的状态与变化的状态
                        Object oldState = currEntry.get("paystatus");
                        Object targetEntryState = targetEntry.get("status");
                        // The recorded paystatus must still equal the source entry's status; a
                        // change since the update was prepared blocks that entry.
                        boolean statusNotChange = oldState.equals(targetEntryState);
                        if (statusNotChange) {
                            currEntry.set("opstatus", SucessFailStateEnum.SUCCESS.getValue());
                            return currEntry;
                        } else {
                            //变了
                            currEntry.set("opstatus", SucessFailStateEnum.FAILED.getValue());
                            currEntry.set("errmsg", ResManager.loadKDString("银行返回的付款状态已变化，当前单据不允许审核。", "UpdateStateAuditService_0", "tmc-bei-business", new Object[0]));
                            return null;
                        }
                    })
                    //剔除null值
                    .filter(Objects::nonNull)
                    // 3.来源分录id -> 目标状态
                    .collect(Collectors.toMap(o -> o.getLong("sourceentryid"), o -> o.getString("statusnew")));
        } else if (StringUtils.equals(sourceType, "bei_bankpaybill")) {
            // Bank pay bills keep one state on the header, bankpaystate. Only the first update
            // entry whose e_sourcebillid matches this bill is checked, and the map key is the
            // source bill id rather than an entry id.
            String paystate = srcData.getString("bankpaystate");
            DynamicObjectCollection currEntries = updateStatusData.getDynamicObjectCollection("entrys");
            updateMap = new HashMap<>(16);
            DynamicObject currEntriesObject = currEntries.stream().filter(s -> String.valueOf(s.getLong("e_sourcebillid")).equals(String.valueOf(srcBillId))).findFirst().orElse(null);
            if (currEntriesObject != null) {
                // With no bank query error, equal states give SUCCESS and one map entry. A changed
                // state or a query error marks the entry FAILED and leaves the map empty.
                if (!syncErr) {
                    if (StringUtils.equals(paystate, currEntriesObject.getString("paystatus"))) {
                        currEntriesObject.set("opstatus", SucessFailStateEnum.SUCCESS.getValue());
                        updateMap.put(currEntriesObject.getLong("e_sourcebillid"), currEntriesObject.getString("statusnew"));
                    } else {
                        currEntriesObject.set("opstatus", SucessFailStateEnum.FAILED.getValue());
                        currEntriesObject.set("errmsg", ResManager.loadKDString("银行返回的付款状态已变化，当前单据不允许审核。", "UpdateStateAuditService_0", "tmc-bei-business", new Object[0]));
                    }
                } else {
                    currEntriesObject.set("opstatus", SucessFailStateEnum.FAILED.getValue());
                    currEntriesObject.set("errmsg", errMsg);
                }
            }
        } else {
            // Any other sourcetype stops the audit with an exception.
            throw new IllegalArgumentException();
        }
        return updateMap;

    }

    /**
     * Localized text searched for in updatestatus error messages to decide which update bills go
     * back to submitted status.
     */
    private String getErrorInfoStr() {
        return ResManager.loadKDString("编辑该记录，请稍后再试或联系系统管理员。", "UpdateStateErrorInfoStr_0", "tmc-bei-business", new Object[0]);
    }

    /**
     * 按银行账户和币别分组，发送重复控制检查消息
     *
     * @param bankBills 银行付款单
     */
    private void inspectRepeatCtrl(DynamicObjectCollection bankBills) {
        logger.info("------InspectRepeatCtrl--UpdateStateAudit------");
        // Groups bills by account id and currency id joined by "-". For example, account 1001 and
        // currency 1 give "1001-1", which is split back into bankAcct 1001 and currency 1.
        Map<String, List<DynamicObject>> bankBillMap = bankBills.stream()
                .collect(Collectors.groupingBy(v -> v.get("accountbank.id") + "-" + v.get("currency.id")));
        bankBillMap.forEach((acctCurrencyKey, bankBillList) -> {
            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("InspectType", "bankQuery");
            paramMap.put("bankAcct", Long.valueOf(acctCurrencyKey.split("-")[0]));
            paramMap.put("currency", Long.valueOf(acctCurrencyKey.split("-")[1]));
            paramMap.put("targetEntity", "bei_bankpaybill");
            // Ids pass through a set, so a bill listed twice is sent once.
            Set<Long> setIds = bankBillList.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
            logger.info("setIds=============" + "size" + setIds.size());
            paramMap.put("billIds", new ArrayList<>(setIds));
            paramMap.put("bizDate", DateUtils.getCurrentDate());
            // One publisher per group, on region tmc and queue fcs.inspect. A send failure is only
            // logged, so the audit continues, and the publisher is closed in every case.
            MessagePublisher pub = MQFactory.get().createSimplePublisher("tmc","fcs.inspect");
            try {
                logger.info("------MQ Message Send------");
                pub.publish(paramMap);
            } catch (Exception e) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                logger.error("------MQ Message Send Err------");
            } finally {
                pub.close();
            }
        });
    }

}
