/*
 * Turns selected intelligent payment or receipt transaction details into unsaved payment or
 * receipt bills. getTargetBillByWay loads the details and rejects those that are not pending, that
 * already have a bill sourced from them, or that matched no rule in rule mode. It writes one error
 * per rejected detail into the operation result, groups the rest, and calls createBill once per
 * group. createBill converts the group's first detail; for merged groups it then overwrites the
 * amount and the bank check flag with values built from every detail in the group.
 */
package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.sdk.tmc.bei.util.MatchResultBean;
import kd.sdk.tmc.bei.util.RecPayRuleMatchUtil;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 流水工作台帮助类：按入账方式由智能收/付款流水生成待保存的收/付款单
 */
public class WorkBenchHelper {

    /** 入账方式：按规则入账 */
    private static final String WAY_RULE = "rule";

    /**
     * 生成入账目标单据；不能入账的流水记错误信息并跳过
     *
     * @param pks     流水id
     * @param entity  流水实体：bei_intelpay 或 bei_intelrec
     * @param way     入账方式，rule 时只处理匹配到收付款规则的流水
     * @param target  目标单据实体，为空时付款流水生成付款单、收款流水生成收款单
     * @param isMerge 是否将同公司、账户、币别、对方单位的流水合并为一张单据
     * @param result  错误信息写入的操作结果
     * @return 目标单据实体-未保存的单据
     */
    public static Map<String, DynamicObject[]> getTargetBillByWay(Object[] pks, String entity, String way, String target,
                                                                  boolean isMerge, OperationResult result) {
        // Any entity name other than bei_intelpay is treated as the receipt side.
        boolean isPay = "bei_intelpay".equals(entity);
        String targetEntity = StringUtils.isNotEmpty(target) ? target : (isPay ? "cas_paybill" : "cas_recbill");
        DynamicObject[] details = BusinessDataServiceHelper.load(pks, MetadataServiceHelper.getDataEntityType(entity));
        Set<Object> ruleMatched = null;
        if (WAY_RULE.equals(way)) {
            // In rule mode a null match result becomes an empty set, so every detail is rejected
            // as not rule-matched. Outside rule mode the set stays null and the rule check is
            // skipped.
            List<MatchResultBean> matchResults = RecPayRuleMatchUtil.match(pks);
            ruleMatched = matchResults == null ? Collections.emptySet()
                    : matchResults.stream().map(MatchResultBean::getId).collect(Collectors.toSet());
        }
        // 已生成过目标单据的流水不再生成
        Set<Long> generated = QueryServiceHelper.query(targetEntity, "sourcebillid", new QFilter[]{new QFilter("sourcebillid", "in", Arrays.asList(pks))})
                .stream().map(o -> o.getLong("sourcebillid")).collect(Collectors.toSet());

        // Insertion order keeps the groups, and so the returned bills, in the order their first
        // detail was loaded.
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>(details.length);
        for (DynamicObject detail : details) {
            String msg = null;
            // The checks run in this order and only the first failing one is reported. A detail
            // that is both not pending and already generated gets only the not-pending message.
            if (!ReceredtypeEnum.Pending.getValue().equals(detail.getString("receredtype"))) {
                msg = ResManager.loadKDString("交易明细%s不是待入账状态，不能入账。", "WorkBenchHelper_0", "tmc-bei-business");
            } else if (generated.contains(detail.getLong("id"))) {
                msg = ResManager.loadKDString("交易明细%s已生成单据，不能重复入账。", "WorkBenchHelper_1", "tmc-bei-business");
            } else if (ruleMatched != null && !ruleMatched.contains(detail.getPkValue())) {
                msg = ResManager.loadKDString("交易明细%s未匹配到收付款规则，不能按规则入账。", "WorkBenchHelper_2", "tmc-bei-business");
            }
            if (msg != null) {
                // The template's placeholder is filled with the detail's bill number, and the
                // error is keyed by the detail's primary key.
                result.addErrorInfo(new OperateErrorInfo(String.format(msg, detail.getString("billno")), ErrorLevel.Error, detail.getPkValue()));
                continue;
            }
            // With merging, details with company 1, account 2, currency 3 and counterparty X share
            // the key "1|2|3|X" and become one bill. Without merging the key is the detail's own
            // id, so each detail gets its own bill.
            String key = isMerge ? String.join("|", String.valueOf(detail.getLong("company.id")), String.valueOf(detail.getLong("accountbank.id")),
                    String.valueOf(detail.getLong("currency.id")), detail.getString("oppunit")) : String.valueOf(detail.getPkValue());
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(detail);
        }
        // The map always holds exactly one entry, keyed by the target entity. If every detail was
        // rejected, its array is empty.
        Map<String, DynamicObject[]> bills = new LinkedHashMap<>(1);
        bills.put(targetEntity, groups.values().stream().map(g -> createBill(targetEntity, entity, isPay, g)).toArray(DynamicObject[]::new));
        return bills;
    }

    /**
     * 由一组流水按转换规则生成一张暂存单据：来源为第一条流水，金额为各流水收（付）金额之和
     */
    private static DynamicObject createBill(String targetEntity, String srcEntity, boolean isPay, List<DynamicObject> details) {
        // Only the first detail is pushed, so every field not reset below comes from that one
        // detail.
        DynamicObject bill = ConvertServiceHelper.push(srcEntity, targetEntity, new DynamicObject[]{details.get(0)})[0];
        bill.set("billstatus", "A");
        // sourcebilltype is written only when the target bill defines that property.
        if (bill.containsProperty("sourcebilltype")) {
            bill.set("sourcebilltype", srcEntity);
        }
        // A single-detail bill keeps the amount and check flag produced by conversion. For larger
        // groups the amount is the sum of debit amounts for payments or credit amounts for
        // receipts; for example, 100 and 250 give 350.
        if (details.size() > 1) {
            bill.set(isPay ? "actpayamt" : "actrecamt", details.stream().map(d -> d.getBigDecimal(isPay ? "debitamount" : "creditamount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add));
            // Blank check flags are dropped, so flags "A1", blank and "B2" join to "A1,B2".
            bill.set("bankcheckflag", details.stream().map(d -> d.getString("bankcheckflag")).filter(StringUtils::isNotBlank)
                    .collect(Collectors.joining(",")));
        }
        return bill;
    }
}
