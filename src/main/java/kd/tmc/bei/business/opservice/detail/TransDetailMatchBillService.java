/*
 * Matches bank transaction details to internal fund bills and queues each match for automatic
 * reconciliation. process loads six kinds of candidate bills once per batch, filtered by every
 * reconciliation flag and own-account id found on the details. It then walks the details and
 * compares each one's flag, amount, currency and account against those bills. Downloaded details
 * also get their returned or a newly generated flag and an access-type update, go through rule
 * matching when no bill matched, and are saved. Matches collect in the instance queue
 * tAutoMatchInfoList, which afterProcess hands to the auto-match service, so process must run
 * first on the same instance.
 */
package kd.tmc.bei.business.opservice.detail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.tmc.bei.util.MatchResultBean;
import kd.sdk.tmc.bei.util.RecPayRuleMatchUtil;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.service.factory.AutoMatchServiceFactory;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.helper.AmountHelper;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.MatchBizTypeEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.GenBankcheckCode;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Operation service whose instance field tAutoMatchInfoList is filled by dealDetailDataByCasBills
 * during process and read only in afterProcess, so the queue lives for one operation run.
 */
@SuppressWarnings("uncheck")
/*
银行交易明细-先按对账标识匹配对应的单子，然后再进行规则匹配
 */
public class TransDetailMatchBillService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(TransDetailMatchBillService.class);
    /**
     * 智能付款自动勾对队列
     */
    List<AutoMatchInfoParam> tAutoMatchInfoList = new ArrayList(10);

    /**
     * Fields loaded on each transaction detail before process runs; everything read from the
     * details below must be listed here, and the field keys AutoMatchHelper needs for matching are
     * appended at the end.
     */
    @Override
    public List<String> getSelector() {
        List<String> lst = new ArrayList(26);
        lst.add("bankcheckflag");
        lst.add("recedbillnumber");
        lst.add("recedbilltype");
        lst.add("bizdate");
        lst.add("detailid");
        lst.add("debitamount");
        lst.add("creditamount");
        lst.add("receredway");
        lst.add("receredtype");
        lst.add("iskdretflag");
        lst.add("rulename");
        lst.add("accountbank.id");
        lst.add("accountbank");
        lst.add("currency");
        lst.add("isdowntobankstate");
        lst.add("receredtype");
        lst.add("company");
        lst.add("oppbanknumber");
        lst.add("oppunit");
        lst.addAll(AutoMatchHelper.getMatchFieldKeys());
        return lst;
    }

    /**
     * Runs two different flows: the download flow applies flags, updates access type, rule-matches
     * and saves; the other flow only tries bill matching and saves nothing itself.
     */
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        //下载而来的交易明细，需要获取传回来的对账标识码
        Map<String, String> detailBankCheckFlagMap = new HashMap(1);
        // Only the presence of a non-null "fromDownload" variable counts; its value is not read.
        boolean isFromDownLoad = false;
        if (getOperationVariable().containsKey("fromDownload") && null != getOperationVariable().get("fromDownload")) {
            isFromDownLoad = true;
            // JSON map from detail id to the reconciliation flag the bank returned; an empty or
            // missing string leaves the map empty.
            String detailBankCheckFlagMapJsonStr = getOperationVariable().get("detailBankCheckFlagMap");
            if (StringUtils.isNotEmpty(detailBankCheckFlagMapJsonStr)) {
                detailBankCheckFlagMap = SerializationUtils.fromJsonString(detailBankCheckFlagMapJsonStr, Map.class);
            }
        }
        logger.info("process isFromDownLoad is that:" + isFromDownLoad);

        //取出所有的对账标识码,用于查询,下载的交易明细
        Set<String> bankCheckFlagSet = new HashSet<>(detailBankCheckFlagMap.size() + dynamicObjects.length);
        // The bill queries use the returned flags plus the flags already on the details, with
        // empty flags dropped, so one query per bill type serves the whole batch.
        bankCheckFlagSet.addAll(detailBankCheckFlagMap.values());
        bankCheckFlagSet.addAll(Arrays.stream(dynamicObjects).map(o -> o.getString("bankcheckflag")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet()));

        //再查询交易明细对应的银行账户,用于查询资金单据
        //支持本方账号为id类型
        Set<Object> accountIdSet = Arrays.stream(dynamicObjects).map(d -> {
            // accountbank can hold a bare Long id or a loaded account object; anything else leaves
            // 0.
            Long aId = 0l;
            if (d.get("accountbank") instanceof Long) {
                aId = d.getLong("accountbank");
            } else if (d.get("accountbank") instanceof DynamicObject) {
                aId = ((DynamicObject) d.get("accountbank")).getLong("id");
            }
            return aId;
        }).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());

        //先找付款相关单据
        DynamicObject[] payBillArr = getBills(MatchBizTypeEnum.PAY, bankCheckFlagSet, accountIdSet);
        if (null != payBillArr) {
            logger.info("process payBillArr size is:" + payBillArr.length);
        }
        DynamicObject[] agentBillArr = getBills(MatchBizTypeEnum.AGENTPAY, bankCheckFlagSet, accountIdSet);
        if (null != agentBillArr) {
            logger.info("process agentBillArr size is that:" + agentBillArr.length);
        }
        DynamicObject[] transDownBillArr = getBills(MatchBizTypeEnum.TRANSDOWN, bankCheckFlagSet, accountIdSet);
        if (null != transDownBillArr) {
            logger.info("process transdownBillArr size is that:" + transDownBillArr.length);
        }
        DynamicObject[] transHandleBillArr = getBills(MatchBizTypeEnum.TRANSHANDLE, bankCheckFlagSet, accountIdSet);
        if (null != transHandleBillArr) {
            logger.info("process transhandleBillArr size is that:" + transHandleBillArr.length);
        }
        //其次找收款单
        DynamicObject[] recBillArr = getBills(MatchBizTypeEnum.REC, bankCheckFlagSet, accountIdSet);
        if (null != recBillArr) {
            logger.info("process recBillArr size is:" + recBillArr.length);
        }
        //找上借
        DynamicObject[] transUpBillArr = getBills(MatchBizTypeEnum.TRANSUP, bankCheckFlagSet, accountIdSet);
        if (null != transUpBillArr) {
            logger.info("process transupBillArr size is that:" + transUpBillArr.length);
        }
        // Download flow: details are updated in memory and saved at the end of this branch.
        if (isFromDownLoad) {
            //对于下载而来的需要保存一份最新的交易明细进去，结合规则匹配的结果
            String operationType = getOperationVariable().get("operationType");
            logger.info("process operationType is:{}", operationType);
            Set<String> matchBizDetailIds = new HashSet<>(1);
            Set<String> matchRuleDetailIds = new HashSet<>(1);
            // In "update" mode two JSON id sets choose which details get bill matching and which
            // get rule matching; outside update mode both sets stay empty.
            if (Objects.equals(operationType, "update")) {
                //下载更新，需要做单据匹配--交易明细id集合
                String matchBizDetailIdsStr = getOperationVariable().get("matchBizDetailIds");
                if (StringUtils.isNotEmpty(matchBizDetailIdsStr)) {
                    matchBizDetailIds = SerializationUtils.fromJsonString(matchBizDetailIdsStr, Set.class);
                }
                //下载更新，需要做规则匹配--交易明细id集合
                String matchRuleDetailIdsStr = getOperationVariable().get("matchRuleDetailIds");
                if (StringUtils.isNotEmpty(matchRuleDetailIdsStr)) {
                    matchRuleDetailIds = SerializationUtils.fromJsonString(matchRuleDetailIdsStr, Set.class);
                }
            }
            //这里需要根据交易明细上对应的对账标识码找到正确的单据将其加入到待自动勾对的队列中，备后面自动勾对使用
            for (DynamicObject info : dynamicObjects) {
                // Each detail first takes its flag, then is matched, then has its access type
                // updated, in that order, because updateReceivedType queries by the flag just set.
                logger.info("TransDetailMatchBillService,params:{}", info.getString("billno"));
                String detailId = info.getString("detailid");
                // In update mode a detail that already has a received bill number and is not
                // listed for bill matching is skipped entirely, so it gets no flag, no matching
                // and no access-type update.
                if (Objects.equals(operationType, "update") && !matchBizDetailIds.contains(detailId) && StringUtils.isNotEmpty(info.getString("recedbillnumber"))) {
                    continue;
                }
                String billNo = info.getString("billno");
                // A flag returned by the bank replaces the detail's own flag, and iskdretflag is
                // set to "1"; only these details are compared against the bills.
                String bankCheckFlagStr = detailBankCheckFlagMap.get(detailId);
                if (StringUtils.isNotEmpty(bankCheckFlagStr)) {
                    logger.info("交易明细编码：{},下载回来的对账标识码为：{}", billNo, bankCheckFlagStr);
                    info.set("iskdretflag", "1");
                    info.set("bankcheckflag", bankCheckFlagStr);
                    dealDetailDataByCasBills(payBillArr, agentBillArr, recBillArr, transDownBillArr, transHandleBillArr, transUpBillArr, info);
                } else {
                    String bankCheckFlag = info.getString("bankcheckflag");
                    logger.info("交易明细编码:{},对账标识码：{}", billNo, bankCheckFlag);
                    // A detail with neither a returned nor its own flag gets a generated one, but
                    // is not bill-matched in this pass.
                    if (StringUtils.isEmpty(bankCheckFlag)) {
                        //生成一个
                        String genCode = GenBankcheckCode.genCode();
                        logger.info("交易明细编码:{},自己生成的对账标识码为：{}"+genCode, billNo, genCode);
                        info.set("bankcheckflag", genCode);
                    }
                }
                //根据内部单据更新接入类型
                updateReceivedType(info);
            }

            // Stays null when no detail qualifies or the matcher returns null, in which case no
            // rule names are written.
            Map<Object, String> matchMap = null;
            /*
            如果上面有匹配到内部单据的，就不需要进行规则匹配了，直接进行勾对。
            如果没有匹配到内部单据，则进行规则匹配。
             */
            List<Long> matchIds = tAutoMatchInfoList.stream().map(AutoMatchInfoParam::getTransDetailId).collect(Collectors.toList());
            // Effectively final copy so the set can be read inside the lambda below.
            Set<String> finalMatchRuleDetailIds = matchRuleDetailIds;
            // A detail goes to rule matching if it is not yet accounted, was not queued for
            // auto-match above and the mode is not "update", or if its detail id is in the
            // rule-match set; for example, in update mode only the listed ids qualify, whatever
            // their state.
            Object[] ids = Arrays.stream(dynamicObjects).filter(o -> ((!o.getString("receredtype").equals(ReceredtypeEnum.ACCOUNTED.getValue())
                            && !matchIds.contains(o.getLong("id")) && !Objects.equals(operationType, "update"))
                            || finalMatchRuleDetailIds.contains(o.getString("detailid")))
                    ).map(DataEntityBase::getPkValue)
                    .distinct().toArray();
            // Rule matching is skipped for an empty id array.
            if (ids.length != 0) {
                //调用规则匹配并且获取规则名称
                List<MatchResultBean> matchResultBeanList = RecPayRuleMatchUtil.match(ids);
                if (matchResultBeanList != null) {
                    // If the matcher returns two results for the same id, the first rule name is
                    // kept.
                    matchMap = matchResultBeanList.stream().collect(Collectors.toMap(MatchResultBean::getId, MatchResultBean::getNewRuleName, (a, b) -> a));
                }
            }
            // Results are keyed by primary key, so only details whose pk appears in the map get a
            // new rulename.
            if (matchMap != null) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    if (matchMap.containsKey(dynamicObject.getPkValue())) {
                        dynamicObject.set("rulename", matchMap.get(dynamicObject.getPkValue()));
                    }
                }
            }
            // Saves every detail in the batch, including flags, access type and rule names set
            // above; the auto-match queue is processed later in afterProcess.
            TmcDataServiceHelper.save(dynamicObjects);
        } else {
            //其他系统如内部金融，或者列表侧修改的
            logger.info("内部金融或者列表侧处理后的交易明细的集合newDetailSet数量为{}", dynamicObjects.length);
            // Details from other callers are only bill-matched; those with no flag or an existing
            // received bill number are skipped.
            for (DynamicObject info : dynamicObjects) {
                String bankCheckFlagStr = info.getString("bankcheckflag");
                logger.info("交易明细编码:{},内部金融或者列表侧进来的对账标识码为：{}", info.getString("billno"), bankCheckFlagStr);
                if (StringUtils.isEmpty(bankCheckFlagStr) || StringUtils.isNotEmpty(info.getString("recedbillnumber"))) {
                    continue;
                }
                dealDetailDataByCasBills(payBillArr, agentBillArr, recBillArr, transDownBillArr, transHandleBillArr, transUpBillArr, info);
            }
        }

    }

    /**
     * Queued matches are executed together after the operation, with BEIPAY as the reconciliation
     * way; an empty queue makes no call.
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        //自动勾对保存
        if (!tAutoMatchInfoList.isEmpty())
            AutoMatchServiceFactory.getAutoMatchService().execute(tAutoMatchInfoList, ReceredWayEnum.BEIPAY.getValue(), null, true, null);
    }

    /**
     * 查询资金单据
     *
     * @param accountIdSet 银行账户(来自交易明细)
     * @return 资金单据
     */
    private DynamicObject[] getBills(MatchBizTypeEnum tMatchBizType, Set<String> bankcheckflagSet, Set<Object> accountIdSet) {
        // The six types passed by process all map to an entity key, so the empty-array branch is
        // not reached from there.
        String tBillEntityKey = this.getBillEntityKey(tMatchBizType);
        if (tBillEntityKey == null) return new DynamicObject[0];
        //账号过滤
        QFilter billFilter = AutoMatchHelper.getBillFilter(tMatchBizType, true, accountIdSet, null);
        //合并两个过滤
        QFilter bankcheckflagFilter = AutoMatchHelper.getBankCheckFlagFilter(tMatchBizType, false);
        // When the bill type has a fixed flag filter, it is combined with the filter on the
        // collected flag set; otherwise the set filter is used alone.
        if (bankcheckflagFilter != null) {
            bankcheckflagFilter.and(AutoMatchHelper.getBankCheckFlagFilter(tMatchBizType, bankcheckflagSet));
        } else {
            bankcheckflagFilter = AutoMatchHelper.getBankCheckFlagFilter(tMatchBizType, bankcheckflagSet);
        }
        //需要查询的字段
        String billMatchField = String.join(",", AutoMatchHelper.getBillFieldList(tBillEntityKey));
        String billField = this.getBillField(tBillEntityKey);
        // Candidate bills must pass both the own-account filter and the flag filter.
        return BusinessDataServiceHelper.load(tBillEntityKey, String.join(",", billField, billMatchField), new QFilter[]{billFilter, bankcheckflagFilter});
    }

    /**
     * Fixed field lists cover the headers and entries the matching methods compare; any other
     * entity key loads the names of all its properties from metadata.
     */
    private String getBillField(String tBillEntityKey) {
        if ("cas_paybill".equals(tBillEntityKey)) {
            return "id,billno,billtype,acttradedate,bankcheckflag,actpayamt,paydate,dpcurrency,payeracctbank,bankcheckentity.ebankcheckflag";
        } else if ("cas_agentpaybill".equals(tBillEntityKey)) {
            return "id,billno,billtype,acttradedate,bankcheckflag,payamount,paytime,dpcurrency,payeracctbank,entry,entry.e_bankcheckflag,entry.e_encryptamount,entry.e_paytime,bankcheckentity.ebankcheckflag";
        } else if ("fca_transdownbill".equals(tBillEntityKey)) {
            return "id,billno,currency,accountbank,entrys.transamt,entrys.bankcheckflag";
        } else if ("ifm_transhandlebill".equals(tBillEntityKey)) {
            return "id,billno,currency,agentpayeraccount,actpayamt,beibankcheckflag";
        } else if ("cas_recbill".equals(tBillEntityKey)) {
            return "id,billno,currency,acttradedate,bankcheckflag,payeedate,actrecamt,accountbank,bankcheckentity.ebankcheckflag";
        } else if ("fca_transupbill".equals(tBillEntityKey)) {
            return "id,billno,currency,accountbank,entrys.transamt,entrys.bankcheckflag";
        }
        //其他单据取全部字段
        return EntityMetadataCache.getDataEntityType(tBillEntityKey).getProperties().stream().map(IMetadata::getName).collect(Collectors.joining(","));
    }

    /**
     * Maps the six match types used here to their bill entities; any other type yields null.
     */
    private String getBillEntityKey(MatchBizTypeEnum tMatchBizType) {
        if (MatchBizTypeEnum.PAY == tMatchBizType) {
            return "cas_paybill";
        } else if (MatchBizTypeEnum.AGENTPAY == tMatchBizType) {
            return "cas_agentpaybill";
        } else if (MatchBizTypeEnum.TRANSDOWN == tMatchBizType) {
            return "fca_transdownbill";
        } else if (MatchBizTypeEnum.TRANSHANDLE == tMatchBizType) {
            return "ifm_transhandlebill";
        } else if (MatchBizTypeEnum.REC == tMatchBizType) {
            return "cas_recbill";
        } else if (MatchBizTypeEnum.TRANSUP == tMatchBizType) {
            return "fca_transupbill";
        }
        return null;
    }

    //按对账标识码、金额、币种及本方账号匹配资金单据，匹配上的加入自动勾对队列
    private void dealDetailDataByCasBills(DynamicObject[] payBillArr, DynamicObject[] agentBillArr, DynamicObject[] recBillArr, DynamicObject[] transDownBillArr, DynamicObject[] transHandleBillArr, DynamicObject[] transUpBillArr, DynamicObject info) {
        // The flag read here is the one process just set, so a returned flag is the one compared.
        String bankCheckFlagStr = info.getString("bankcheckflag");
        Object fieldValue = info.get("accountbank");
        // Account and currency are resolved the same way: a Long is taken as the id, a loaded
        // object gives its id, and anything else leaves 0, which matches no bill id.
        Long fieldId = 0l;
        if (fieldValue instanceof Long) {
            fieldId = (Long) fieldValue;
        } else if (fieldValue instanceof DynamicObject) {
            fieldId = ((DynamicObject) fieldValue).getLong("id");
        }
        Long accountbankId = fieldId;
        fieldValue = info.get("currency");
        fieldId = 0l;
        if (fieldValue instanceof Long) {
            fieldId = (Long) fieldValue;
        } else if (fieldValue instanceof DynamicObject) {
            fieldId = ((DynamicObject) fieldValue).getLong("id");
        }
        Long currencyId = fieldId;
        logger.info("bankcheckflag:" + bankCheckFlagStr + ",accountbankId:" + accountbankId + ",currencyId:" + currencyId);
        //借方有值,向付款相关单据找
        if (info.getBigDecimal("debitamount").compareTo(Constants.ZERO) > 0) {
            BigDecimal amount = info.getBigDecimal("debitamount");
            //找下借
            DynamicObject transDownBill = getTransDownData(transDownBillArr, bankCheckFlagStr, amount, accountbankId, currencyId);
            if (transDownBill != null) {
                DynamicObject transDownEntryBill = this.getTransDownEntryData(transDownBill, bankCheckFlagStr, amount);
                if (transDownEntryBill != null) {
                    tAutoMatchInfoList.add(new AutoMatchInfoParam("bei_intelpay", info.getString("billno"), info.getLong("id"), "fca_transdownbill", transDownBill.getString("billno"), transDownBill.getLong("id"), transDownEntryBill.getLong("id"), info.getLong("currency.id"), null, amount, info.getString("bankcheckflag"), info.getDate("bizdate")));
                }
                return;
            }

            //找付款单
            DynamicObject payBillDO = Arrays.stream(payBillArr).filter(o -> {
                DynamicObjectCollection bankCheckFlagEntity = o.getDynamicObjectCollection("bankcheckentity");
                boolean bankCheckFlagMatch = Boolean.FALSE;
                //对账标识码分录
                if (bankCheckFlagEntity != null && !bankCheckFlagEntity.isEmpty()) {
                    bankCheckFlagMatch = bankCheckFlagEntity.stream().anyMatch(r -> bankCheckFlagStr.equals(r.getString("ebankcheckflag")));
                }
                return bankCheckFlagMatch && amount.compareTo(o.getBigDecimal("actpayamt")) == 0 && currencyId == o.getLong("dpcurrency.id") && accountbankId == o.getLong("payeracctbank.id");
            }).findFirst().orElse(null);
            if (payBillDO != null) {
                tAutoMatchInfoList.add(new AutoMatchInfoParam("bei_intelpay", info.getString("billno"), info.getLong("id"), "cas_paybill", payBillDO.getString("billno"), payBillDO.getLong("id"), null, info.getLong("currency.id"), null, amount, info.getString("bankcheckflag"), info.getDate("bizdate")));
                return;
            }

            //找集中汇兑处理单
            DynamicObject tTransHandleBill = getTransHandleData(transHandleBillArr, bankCheckFlagStr, amount, accountbankId, currencyId);
            if (tTransHandleBill != null) {
                tAutoMatchInfoList.add(new AutoMatchInfoParam("bei_intelpay", info.getString("billno"), info.getLong("id"), "ifm_transhandlebill", tTransHandleBill.getString("billno"), tTransHandleBill.getLong("id"), null, info.getLong("currency.id"), null, amount, info.getString("bankcheckflag"), info.getDate("bizdate")));
                return;
            }

            //找委托付款
            String encodeAmountStr = AmountHelper.encodeAmount(amount);
            DynamicObject agentPayBill = getAgentData(agentBillArr, bankCheckFlagStr, encodeAmountStr, accountbankId, currencyId);
            if (agentPayBill != null) {
                DynamicObject agentPayBillEntry = this.getAgentEntryData(agentPayBill, bankCheckFlagStr, encodeAmountStr);
                // If the agent bill matched but no entry is found, the method does not return and
                // goes on to the credit check.
                if (agentPayBillEntry != null) {
                    tAutoMatchInfoList.add(new AutoMatchInfoParam("bei_intelpay", info.getString("billno"), info.getLong("id"), "cas_agentpaybill", agentPayBill.getString("billno"), agentPayBill.getLong("id"), agentPayBillEntry.getLong("id"), info.getLong("currency.id"), null, amount, info.getString("bankcheckflag"), info.getDate("bizdate")));
                    return;
                }
            }
        }
        // Also reached when a positive debit found no match, so a detail with both amounts can be
        // matched on the credit side.
        if (info.getBigDecimal("creditamount").compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal amount = info.getBigDecimal("creditamount");
            //找上借
            DynamicObject transUpBill = getTransUpData(transUpBillArr, bankCheckFlagStr, amount, accountbankId, currencyId);
            if (transUpBill != null) {
                DynamicObject transUpBillEntry = this.getTransUpEntryData(transUpBill, bankCheckFlagStr, amount);
                if (transUpBillEntry != null) {
                    tAutoMatchInfoList.add(new AutoMatchInfoParam("bei_intelrec", info.getString("billno"), info.getLong("id"), "fca_transupbill", transUpBill.getString("billno"), transUpBill.getLong("id"), transUpBillEntry.getLong("id"), info.getLong("currency.id"), null, amount, info.getString("bankcheckflag"), info.getDate("bizdate")));
                }
                return;
            }

            //找收款单
            Arrays.stream(recBillArr).filter(o -> {
                DynamicObjectCollection bankCheckFlagEntity = o.getDynamicObjectCollection("bankcheckentity");
                boolean bankCheckFlagMatch = Boolean.FALSE;
                //对账标识码分录
                if (bankCheckFlagEntity != null && !bankCheckFlagEntity.isEmpty()) {
                    bankCheckFlagMatch = bankCheckFlagEntity.stream().anyMatch(r -> bankCheckFlagStr.equals(r.getString("ebankcheckflag")));
                }
                return bankCheckFlagMatch && amount.compareTo(o.getBigDecimal("actrecamt")) == 0 && currencyId == o.getLong("currency.id") && accountbankId == o.getLong("accountbank.id");
            }).findFirst().ifPresent(recBillDo -> tAutoMatchInfoList.add(new AutoMatchInfoParam("bei_intelrec", info.getString("billno"), info.getLong("id"), "cas_recbill", recBillDo.getString("billno"), recBillDo.getLong("id"), null, info.getLong("currency.id"), null, amount, info.getString("bankcheckflag"), info.getDate("bizdate"))));
        }
    }

    /**
     * A bill matches when its payer account and currency ids equal the detail's and at least one
     * entry carries both the flag and the encoded amount.
     */
    private DynamicObject getAgentData(DynamicObject[] agentBillArr, String bankCheckFlagStr, String encodeAmountStr, Long accountbankId, Long currencyId) {
        return Arrays.stream(agentBillArr).filter(agentBill -> accountbankId.longValue() == agentBill.getLong("payeracctbank.id") && currencyId.longValue() == agentBill.getLong("dpcurrency.id")
                && agentBill.getDynamicObjectCollection("entry").stream()
                .anyMatch(entry -> bankCheckFlagStr.equals(entry.getString("e_bankcheckflag")) && encodeAmountStr.equals(entry.getString("e_encryptamount")))
        ).findFirst().orElse(null);
    }

    /**
     * Returns the first entry passing the same test used by getAgentData.
     */
    private DynamicObject getAgentEntryData(DynamicObject agentBill, String bankCheckFlagStr, String encodeAmountStr) {
        return agentBill.getDynamicObjectCollection("entry").stream().filter(entry -> bankCheckFlagStr.equals(entry.getString("e_bankcheckflag")) && encodeAmountStr.equals(entry.getString("e_encryptamount"))).findFirst().orElse(null);
    }

    /**
     * Bill-level match on account and currency, with at least one entry whose flag matches and
     * whose transamt equals the amount by compareTo.
     */
    private DynamicObject getTransUpData(DynamicObject[] tBillArr, String bankCheckFlagStr, BigDecimal amount, Long accountbankId, Long currencyId) {
        return Arrays.stream(tBillArr).filter(tBill -> accountbankId.longValue() == tBill.getLong("accountbank.id") && currencyId.longValue() == tBill.getLong("currency.id")
                && tBill.getDynamicObjectCollection("entrys").stream().anyMatch(entry -> bankCheckFlagStr.equals(entry.getString("bankcheckflag")) && amount.compareTo(entry.getBigDecimal("transamt")) == 0)
        ).findFirst().orElse(null);
    }

    /**
     * Returns the first entry passing the same test, whose id is queued with the bill.
     */
    private DynamicObject getTransUpEntryData(DynamicObject transUpBill, String bankCheckFlagStr, BigDecimal amount) {
        return transUpBill.getDynamicObjectCollection("entrys").stream().filter(entry -> bankCheckFlagStr.equals(entry.getString("bankcheckflag")) && amount.compareTo(entry.getBigDecimal("transamt")) == 0).findFirst().orElse(null);
    }

    /**
     * Same test as getTransUpData, applied to transfer-down bills.
     */
    private DynamicObject getTransDownData(DynamicObject[] tBillArr, String bankCheckFlagStr, BigDecimal amount, Long accountbankId, Long currencyId) {
        return Arrays.stream(tBillArr).filter(tBill -> accountbankId.longValue() == tBill.getLong("accountbank.id") && currencyId.longValue() == tBill.getLong("currency.id")
                && tBill.getDynamicObjectCollection("entrys").stream().anyMatch(entry -> bankCheckFlagStr.equals(entry.getString("bankcheckflag")) && amount.compareTo(entry.getBigDecimal("transamt")) == 0)
        ).findFirst().orElse(null);
    }

    /**
     * Same entry test as getTransUpEntryData, for transfer-down entries.
     */
    private DynamicObject getTransDownEntryData(DynamicObject transDownBill, String bankCheckFlagStr, BigDecimal amount) {
        return transDownBill.getDynamicObjectCollection("entrys").stream().filter(entry -> bankCheckFlagStr.equals(entry.getString("bankcheckflag")) && amount.compareTo(entry.getBigDecimal("transamt")) == 0).findFirst().orElse(null);
    }

    /**
     * Flag and amount are header fields here, and the own account is read from agentpayeraccount.
     */
    private DynamicObject getTransHandleData(DynamicObject[] tBillArr, String bankCheckFlagStr, BigDecimal amount, Long accountbankId, Long currencyId) {
        return Arrays.stream(tBillArr).filter(tBill -> accountbankId.longValue() == tBill.getLong("agentpayeraccount.id") && currencyId.longValue() == tBill.getLong("currency.id") && bankCheckFlagStr.equals(tBill.getString("beibankcheckflag")) && amount.compareTo(tBill.getBigDecimal("actpayamt")) == 0
        ).findFirst().orElse(null);
    }

    /**
     * Marks a detail as accounted and received when an existing internal bill backs it; otherwise
     * leaves both fields unchanged.
     */
    private void updateReceivedType(DynamicObject detail) {

        String bankCheckFlag = detail.getString("bankcheckflag");
        Long currencyId = null;
        Long bankAccountId = null;
        Long companyId = null;
        // company may be a Long or a loaded object; with neither, no company id is found and the
        // method returns before any query.
        if (detail.get("company") != null) {
            if (detail.get("company") instanceof Long) {
                companyId = detail.getLong("company");
            } else if (detail.get("company") instanceof DynamicObject) {
                DynamicObject company = detail.getDynamicObject("company");
                companyId = company.getLong("id");
            }
        }
        if (companyId == null) {
            return;
        }
        if (detail.get("currency") != null) {
            if (detail.get("currency") instanceof Long) {
                currencyId = detail.getLong("currency");
            } else if (detail.get("currency") instanceof DynamicObject) {
                DynamicObject currency = detail.getDynamicObject("currency");
                currencyId = currency.getLong("id");
            }
        }
        if (detail.get("accountbank") != null) {
            if (detail.get("accountbank") instanceof Long) {
                bankAccountId = detail.getLong("accountbank");
            } else if (detail.get("accountbank") instanceof DynamicObject) {
                DynamicObject bankAccount = detail.getDynamicObject("accountbank");
                bankAccountId = bankAccount.getLong("id");
            }
        }

        //对方账号
        String oppBankNumber = detail.getString("oppbanknumber");

        //收入
        BigDecimal creditAmount = detail.getBigDecimal("creditamount");
        //支出
        BigDecimal debitAmount = detail.getBigDecimal("debitamount");
        //对方单位
        String oppUnit = detail.getString("oppunit");

        //接入标识
        boolean isExists = false;
        // A zero debit is treated as income and checked against transfer-handle bills; a non-zero
        // or null debit takes the payment branch.
        if (debitAmount != null && debitAmount.compareTo(BigDecimal.ZERO) == 0) {
            //为收入的时候，查找转账处理单
            //交易明细的对方账号 等于 转账处理单的代理付款账号

            // 检查参数是否开启 是否被内部金融接管
            boolean isBookifm = getParameterBoolean(companyId, "is_book_ifm");
            boolean cs1047 = getParameterBoolean(companyId, "cs1047");
            // Queries only when is_book_ifm is off or cs1047 is on; for example is_book_ifm true
            // with cs1047 false skips the query and leaves isExists false.
            boolean isIfm = !(isBookifm) || cs1047;
            if (isIfm) {
                // Transfer-handle bills must not be in status A or paid status C, must have
                // transtype 14, equal the credit amount, and have an agent payer account number
                // equal to the detail's counterparty account.
                QFilter qFilter = new QFilter("billstatus", "<>", "A");
                // Currency and own account narrow the query only when resolved; a null id drops
                // that condition.
                if (currencyId != null) {
                    qFilter.and(new QFilter("currency", "=", currencyId));
                }
                qFilter.and("paidstatus", "<>", "C");
                qFilter.and("transtype", "=", "14");
                qFilter.and(new QFilter("actpayamt", "=", creditAmount));
                qFilter.and(new QFilter("agentpayeraccount.bankaccountnumber", "=", oppBankNumber));
                //本方账号 = bankAccountId
                if (bankAccountId != null) {
                    qFilter.and(new QFilter("payeracctbank.id", "=", bankAccountId));
                }
                isExists = QueryServiceHelper.exists("ifm_transhandlebill", new QFilter[]{qFilter});

            }
        } else {
            //为支出的时候，判断付款单数据
            //查询是否开启 集团内账户

            boolean isBookInner = getParameterBoolean(companyId, "is_book_inner");
            // The payment check runs only when the company's is_book_inner parameter is on.
            if (isBookInner) {
                //存在状态不为A、G，对账标识码相同，金额相同，企业相同，收款人名称等于对方单位的付款单
                QFilter qFilter = new QFilter("billstatus", "not in", Arrays.asList("A", "G"));
                qFilter.and("bankcheckflag", "=", bankCheckFlag);
                qFilter.and(new QFilter("actpayamt", "=", debitAmount));
                qFilter.and(new QFilter("org", "=", companyId));
                qFilter.and(new QFilter("payeename", "=", oppUnit));
                // Any matching row is enough; the bill itself is not loaded.
                isExists = QueryServiceHelper.exists("cas_paybill", new QFilter[]{qFilter});
            }

        }
        //判断接入标识
        if (isExists) {
            //更新接入类型
            detail.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());
            //更新接入标识 =1  已接收
            detail.set("isdowntobankstate", '1');
        }
    }

    /**
     * @param orgId :公司ID
     * @param key :参数key
     * 获取公司下的参数配置
     */
    private static boolean getParameterBoolean(long orgId /*组织*/, String key) {
        // Reads the parameter from the cash-management app's cached parameters for the given org.
        AppParam appParam = new AppParam(TmcAppEnum.CAS.getId()/*指定应用id*/, "08",
                orgId, 0L);
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
        // A missing value is false; a Boolean is used as is; any other value is true only if it
        // equals the string "true", so "TRUE" reads as false.
        if (value == null) {
            return false;
        }
        return value instanceof Boolean ? ((Boolean) value).booleanValue() : "true".equals(value);
    }

}
