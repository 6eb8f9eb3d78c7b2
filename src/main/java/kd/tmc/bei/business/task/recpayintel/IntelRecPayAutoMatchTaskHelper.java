/*
 * Matches intelligent receipt and payment flow details against business bills, then hands each
 * matched pair to the auto-match service for reconciliation. autoMatch uses the type string to
 * choose the target bill entity, the source flow entity and the strategy flag that marks automatic
 * receipt or payment, and then runs AutoMatchTaskHelper.autoMatch. It loads the matching
 * strategies from cas_smartmatch to learn which ones settle automatically and which rule entries
 * match by bill entry. Entry-level targets are mapped back to their bill ids through
 * bizBIllEntryMap, which is shared by every result. Finally it loads the matched details and bills
 * and builds one AutoMatchInfoParam per detail.
 */
package kd.tmc.bei.business.task.recpayintel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchTaskHelper;
import kd.tmc.bei.business.service.factory.AutoMatchServiceFactory;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.enums.MatchBizTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description: 收付款智能流水自动匹配任务Helper
 */
public class IntelRecPayAutoMatchTaskHelper {
    private static final Log logger = LogFactory.getLog(IntelRecPayAutoMatchTaskHelper.class);

    /**
     * Accepts "rec", "pay" or the value of AGENTPAY, TRANSUP, TRANSDOWN or TRANSHANDLE; any other
     * type leaves pairList null, so the method returns without doing anything.
     */
    public static void autoMatch(DynamicObject[] intelRecPayDOs, String type) {

        List<Pair<Object, List<CompareResult>>> pairList = null;
        // The defaults describe the payment case. Only "rec" replaces the flag with autorec, so
        // every other type, up-transfer included, reads the autopay flag.
        String autoRecPayFlag = "autopay";
        String billFlag = "cas_paybill";
        String sourceEntityKey = "bei_intelpay";
        try {
            if ("rec".equals(type)) {
                // 收款类型
                autoRecPayFlag = "autorec";
                billFlag = "cas_recbill";
                sourceEntityKey = "bei_intelrec";

                logger.info("=================匹配,收款开始执行匹配算法");

                // 匹配算法执行
                pairList =
                        AutoMatchTaskHelper.autoMatch(Arrays.stream(intelRecPayDOs).collect(Collectors.toList()),
                                MatchBizTypeEnum.REC);
            } else if ("pay".equals(type)) {
                // 付款类型
                logger.info("=================匹配,付款开始执行匹配算法");

                // 匹配算法执行
                pairList =
                        AutoMatchTaskHelper.autoMatch(Arrays.stream(intelRecPayDOs).collect(Collectors.toList()),
                                MatchBizTypeEnum.PAY);
            } else if (MatchBizTypeEnum.AGENTPAY.getValue().equals(type)) {
                // 代付类型
                billFlag = "cas_agentpaybill";

                logger.info("=================匹配,代发单开始执行匹配算法");

                // 匹配算法执行
                pairList =
                        AutoMatchTaskHelper.autoMatch(Arrays.stream(intelRecPayDOs).collect(Collectors.toList()),
                                MatchBizTypeEnum.AGENTPAY);
            } else if (MatchBizTypeEnum.TRANSUP.getValue().equals(type)) {
                // 上划类型
                billFlag = "fca_transupbill";
                // Up-transfer takes its details from the receipt flow entity while keeping the
                // payment flag; agent pay, down-transfer and transaction handling keep
                // bei_intelpay.
                sourceEntityKey = "bei_intelrec";

                logger.info("=================匹配,上划单开始执行匹配算法");

                // 匹配算法执行
                pairList =
                        AutoMatchTaskHelper.autoMatch(Arrays.stream(intelRecPayDOs).collect(Collectors.toList()),
                                MatchBizTypeEnum.TRANSUP);
            } else if (MatchBizTypeEnum.TRANSDOWN.getValue().equals(type)) {
                // 下拨类型
                billFlag = "fca_transdownbill";

                logger.info("=================匹配,下拨单开始执行匹配算法");

                // 匹配算法执行
                pairList =
                        AutoMatchTaskHelper.autoMatch(Arrays.stream(intelRecPayDOs).collect(Collectors.toList()),
                                MatchBizTypeEnum.TRANSDOWN);
            } else if (MatchBizTypeEnum.TRANSHANDLE.getValue().equals(type)) {
                // 交易处理类型
                billFlag = "ifm_transhandlebill";

                logger.info("=================匹配,付款交易处理单开始执行匹配算法");

                // 匹配算法执行
                pairList =
                        AutoMatchTaskHelper.autoMatch(Arrays.stream(intelRecPayDOs).collect(Collectors.toList()),
                                MatchBizTypeEnum.TRANSHANDLE);
            }

            logger.info("=================匹配,执行匹配算法完成");
        } catch (Exception e) {
            // Logs the failure and rethrows it unchanged, so the caller sees the exception and
            // none of the work below runs.
            logger.info("=================匹配,执行匹配算法失败");
            throw e;
        }

        // An empty or absent result ends the method here, before any strategy or bill is loaded.
        if (pairList != null && pairList.size() > 0) {
            logger.info("=================匹配,结果的数据pairList数量:" + pairList.size());
            String pairListStr = ObjectUtils.isEmpty(pairList) ? "" : pairList.toString();
            logger.info("=================匹配,结果的数据pairList值:" + pairListStr);

            /*============遍历结果的数据策略id pairList.left===================*/

            // 获取匹配结果的多条匹配规则id
            Set<Object> smartMatchIdSet = pairList.stream().map(Pair::getLeft).collect(Collectors.toSet());
            String smartMatchIds = ObjectUtils.isEmpty(smartMatchIdSet) ? "" : smartMatchIdSet.toString();
            logger.info("=================匹配,自动匹配规则的id值:" + smartMatchIds);
            // 从规则表中查询是否自动收付款配置的字段
            DynamicObject[] smartMatchDOArr = TmcDataServiceHelper.load(smartMatchIdSet.toArray(),
                    MetadataServiceHelper.getDataEntityType("cas_smartmatch"));
            // Map<K,V> K为规则id  V为是否自动收付款值
            String finalAutoRecPayFlag = autoRecPayFlag;
            // Keyed by strategy primary key. A strategy id that did not load has no entry, so the
            // lookup for it further down returns null.
            Map<Object, Boolean> autoRecPayMap = Arrays.stream(smartMatchDOArr).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v.getBoolean(finalAutoRecPayFlag)));
            Map<Object, DynamicObject> smartMatchMap = Arrays.stream(smartMatchDOArr).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
            //暂存交易明细主键id：对应侧单据id
            Map<Object, Object> detailBizMap = new HashMap<>(16);
            //去重后的明细集合
            Set<Object> detailIdSets = new HashSet<>(10);
            //收款安排信息
            Set<Object> autoRecPayBizBillIdSet = new HashSet<>(10);
            //匹配单据id
            Set<Object> bizBillIdSet = new HashSet<>(10);

            // Maps each detail id to the id of the strategy rule entry that matched it; it is
            // later resolved to a rule name and a match-by-entry flag.
            Map<Object, Object> detailRuleEntryIdMap = new HashMap<>(16);
            // Maps a bill entry id to its bill id. It collects entries from every result and every
            // strategy, so later lookups also see entries found by earlier results.
            Map<Object, Long> bizBIllEntryMap = new HashMap<>(16);

            // 循环获取组合数据
            for (Pair<Object, List<CompareResult>> strategyResults : pairList) {
                List<CompareResult> compareResults = strategyResults.getRight();
                if (compareResults != null && compareResults.size() > 0) {
                    logger.info("=================匹配,匹配算法执行后的数据遍历处理开始：" + compareResults.size());
                    for (CompareResult compareResult : compareResults) {
                        // 处理交易明细和单据关系，map中放入关系，保存
                        detailBizMap.put(compareResult.getSrcIdSet().iterator().next(), compareResult.getTarIdSet().iterator().next());
                        //获取策略规则分录id
                        Object entryRuleId = compareResult.getRuleId();
                        // Only the first source id and the first target id of each result are
                        // recorded per detail. If one detail appears in several results, the last
                        // result wins in both maps.
                        detailRuleEntryIdMap.put(compareResult.getSrcIdSet().iterator().next(), entryRuleId);
                        //明细去重
                        detailIdSets.addAll(compareResult.getSrcIdSet());

                        //匹配的单据id
                        Set<Object> tarIdSet = compareResult.getTarIdSet();
                        Object strategyId = strategyResults.getLeft();

                        //代发处理
                        if ("cas_agentpaybill".equals(billFlag)) {
                            DynamicObject smartObj = smartMatchMap.get(strategyId);
                            DynamicObjectCollection entryColl = smartObj.getDynamicObjectCollection("entryentity");
                            // The result's rule id must be one of the strategy's entry ids,
                            // compared against the Long that getLong returns; otherwise get()
                            // throws NoSuchElementException.
                            DynamicObject entryInfo = entryColl.stream().filter(item -> entryRuleId.equals(item.getLong("id"))).findFirst().get();
                            Boolean isMatchByEntry = entryInfo.getBoolean("e_matchbyentry");
                            if(isMatchByEntry) {//根据分录匹配处理
                                // The agent-pay branch gathers the target ids of every result of
                                // this strategy, not only the current one, and resolves them in a
                                // single query.
                                Set<Object> billEntryIdSet = compareResults.stream().map(CompareResult::getTarIdSet).flatMap(Collection::stream).collect(Collectors.toSet());
                                DynamicObjectCollection billEntryColl = QueryServiceHelper.query("cas_agentpaybill", "id,entry.id", new QFilter[]{
                                        new QFilter("entry.id", "in", billEntryIdSet)
                                });
                                // Each entry row appears once in the query, so toMap sees no
                                // duplicate keys; putAll overwrites a repeated entry id with the
                                // same bill id.
                                bizBIllEntryMap.putAll(billEntryColl.stream().collect(Collectors.toMap(item -> item.getLong("entry.id"), item -> item.getLong("id"))));
                                // tarIdSet becomes every bill id collected in the map so far, so
                                // the set of bill ids holds bills rather than entry ids.
                                tarIdSet = new HashSet<>(bizBIllEntryMap.values());
                            }
                        }
                        //单据上划、单据下拨处理
                        else if("fca_transupbill".equals(billFlag) || "fca_transdownbill".equals(billFlag)){
                            DynamicObject smartObj = smartMatchMap.get(strategyId);
                            DynamicObject entryInfo = smartObj.getDynamicObjectCollection("entryentity").stream().filter(item -> entryRuleId.equals(item.getLong("id"))).findFirst().get();
                            Boolean isMatchByEntry = entryInfo.getBoolean("e_matchbyentry");
                            if(isMatchByEntry) { //根据分录匹配处理
                                // Up- and down-transfer bills keep their entries under "entrys"
                                // and resolve only the current result's targets.
                                DynamicObjectCollection billEntryColl =
                                        QueryServiceHelper.query(billFlag, "id,entrys.id", new QFilter[] { new QFilter("entrys.id", "in", compareResult.getTarIdSet())});
                                bizBIllEntryMap.putAll(billEntryColl.stream().collect(
                                        Collectors.toMap(item -> item.getLong("entrys.id"), item -> item.getLong("id"))));
                                tarIdSet = new HashSet<>(bizBIllEntryMap.values());
                            }
                        }

                        // 处理匹配完成后的收款安排信息
                        // The flag is read as a Boolean and may be absent for a strategy that
                        // failed to load, so null is treated as false. An entry id matched by
                        // entry is recorded as its bill's id.
                        if (autoRecPayMap.get(strategyId) != null && autoRecPayMap.get(strategyId)) {
                            // Records bill ids, not entry ids. For example, target entry 501 of
                            // bill 50 is in bizBIllEntryMap, so 50 is added; plain bill id 60 is
                            // not in the map and is added as is.
                            for (Object tarId : compareResult.getTarIdSet()) {
                                autoRecPayBizBillIdSet.add(bizBIllEntryMap.containsKey(tarId) ? bizBIllEntryMap.get(tarId) : tarId);
                            }
                        }

                        //单据去重
                        bizBillIdSet.addAll(tarIdSet);
                    }
                    logger.info("=================匹配,匹配算法执行后的数据遍历处理结束");
                }
            }
            logger.info("============匹配,匹配后的src数量:" + detailIdSets.size() + ";匹配后的tar数量:" + bizBillIdSet.size());
            // Matching goes on only when at least one detail and at least one bill were collected.
            if (detailIdSets.size() > 0 && bizBillIdSet.size() > 0) {
                // 获取策略规则
                QFilter idFilter = new QFilter("id", "in", smartMatchIdSet);
                QFilter entryIdFilter = new QFilter("entryentity.id", "in", detailRuleEntryIdMap.values());
                // Both filters narrow the query to the rule entries actually used, so it yields
                // one row per used entry id.
                DynamicObjectCollection entryRuleNameCols =
                        QueryServiceHelper.query("cas_smartmatch", "id,entryentity.id,entryentity.e_rulesname,entryentity.e_matchbyentry",
                                new QFilter[]{idFilter, entryIdFilter});
                // Keys are the Long values that getLong returns, so a rule id held as another type
                // in detailRuleEntryIdMap finds no name and maps to null.
                Map<Long, String> ruleEntryIdRuleNameMap = entryRuleNameCols.stream().collect(Collectors.toMap(o -> o.getLong("entryentity.id"), o -> o.getString("entryentity.e_rulesname")));
                Map<Long, Boolean> ruleEntryIdByEntryMap = entryRuleNameCols.stream().collect(Collectors.toMap(o -> o.getLong("entryentity.id"), o -> o.getBoolean("entryentity.e_matchbyentry")));

                Map<Object, String> detailRuleNameMap = new HashMap<>(16);
                Map<Object, Boolean> detailRuleByEntryMap = new HashMap<>(16);
                // Re-keys each rule's name and match-by-entry flag by detail id, ready for the
                // per-detail loop and for the service call.
                for(Map.Entry<Object, Object> detailRuleEntryId : detailRuleEntryIdMap.entrySet()) {
                    detailRuleNameMap.put(detailRuleEntryId.getKey(), ruleEntryIdRuleNameMap.get(detailRuleEntryId.getValue()));
                    detailRuleByEntryMap.put(detailRuleEntryId.getKey(), ruleEntryIdByEntryMap.get(detailRuleEntryId.getValue()));
                }

                /*============遍历结果的数据交易明细 pair.right===================*/
                // 查询主流水载入得到交易明细数据
                DynamicObject[] detailArr = TmcDataServiceHelper.load(detailIdSets.toArray(),
                        MetadataServiceHelper.getDataEntityType(sourceEntityKey));
                // 查询业务单据载入得到匹配结果的单据数据
                DynamicObject[] bizBillArr = TmcDataServiceHelper.load(bizBillIdSet.toArray(),
                        MetadataServiceHelper.getDataEntityType(billFlag));
                // 建立索引 交易明细 k:id v:对账标识码Map
                Map<Object, String> detailBankCheckFlagMap =
                        Arrays.stream(detailArr).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v.getString("bankcheckflag")));
                logger.info("匹配,建立索引 交易明细 k:id v:对账标识码Map" + detailBankCheckFlagMap.size());
                // 建立索引 交易明细 k:id  v:交易日期
                Map<Object, Date> detailBizDateMap =
                        Arrays.stream(detailArr).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v.getDate("bizdate")));
                logger.info("匹配,建立索引 交易明细 k:id  v:交易日期Map" + detailBizDateMap.size());
                // 建立索引 业务单据 k:id  v:业务单据的单据编码Map
                Map<Object, String> bizBillnoMap =
                        Arrays.stream(bizBillArr).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v.getString("billno")));
                logger.info("匹配,建立索引 业务单据 k:id  v:业务单据的单据编码Map" + bizBillnoMap.size());
                logger.info("=====遍历交易明细更新对应字段值开始：" + detailArr.length);
                // Holds one parameter object per loaded detail. It goes to the service together
                // with the AUTOMATCH way, each detail's rule name, true, and the ids of bills
                // whose strategy settles automatically.
                List<AutoMatchInfoParam> tAutoMatchInfoList = new ArrayList<>(detailArr.length);
                for (DynamicObject detail : detailArr) {
                    // For entry-level matches this is an entry id at first; the branch below swaps
                    // it for the bill id.
                    Object bizBillId = detailBizMap.get(detail.getPkValue());

                    // 是否根据分录匹配
                    Long bizBillEntryId = null;
                    Boolean matchByEntry = detailRuleByEntryMap.get(detail.getPkValue());
                    // For these three bill types each detail must have a flag here, since a null
                    // Boolean fails on unboxing. For example, detail 900 matched to entry 501 of
                    // bill 50 gives bizBillEntryId 501 and bizBillId 50.
                    if (Arrays.asList(new String[]{"cas_agentpaybill", "fca_transupbill", "fca_transdownbill"}).contains(billFlag) && matchByEntry){
                        bizBillEntryId = Long.parseLong(String.valueOf(bizBillId));
                        bizBillId = bizBIllEntryMap.get(bizBillId);
                    }

                    BigDecimal amount;
                    // Payment details report their amount on the debit side and every other source
                    // on the credit side.
                    if ("bei_intelpay".equals(sourceEntityKey)) {
                        amount = detail.getBigDecimal("debitamount");
                    } else {
                        amount = detail.getBigDecimal("creditamount");
                    }

                    // The bill id is parsed from its string form, so it must be numeric; a bill
                    // that failed to load gives a null bill number here.
                    tAutoMatchInfoList.add(new AutoMatchInfoParam(sourceEntityKey, detail.getString("billno"), detail.getLong("id"), billFlag,
                            bizBillnoMap.get(bizBillId), Long.parseLong(String.valueOf(bizBillId)), bizBillEntryId, detail.getLong("currency.id"), null, amount,
                            detail.getString("bankcheckflag"), detail.getDate("bizdate")));
                }
                logger.info("遍历交易明细更新对应字段值结束");
                // 执行自动勾对流程
                AutoMatchServiceFactory.getAutoMatchService().execute(tAutoMatchInfoList, ReceredWayEnum.AUTOMATCH.getValue(),
                        detailRuleNameMap, true, autoRecPayBizBillIdSet);
            }
        }
    }
}
