/*
 * Static helpers for matching bank transaction details to fund bills: query filters on the bills,
 * the match record entry on a detail, and matched and unmatched amounts with the match flag they
 * imply. getMatchAmount returns a map that initMatchAmount writes onto a bill under field names
 * the caller gives, so the keys matchAmount, unMatchAmount, matchFlag and matchFlagMsg tie the two
 * together. Field names depend on the business type, and no state is held.
 */
package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.bei.common.enums.AutoMatchFlagEnum;
import kd.tmc.fbp.common.enums.MatchBizTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 自动勾对帮助类：资金单据过滤条件、勾对记录分录、匹配金额与匹配状态计算
 */
public class AutoMatchHelper {

    /** 交易明细勾对记录分录 */
    private static final String RECED_ENTRY = "recedbillentry";

    /**
     * Wrapped unmodifiable, so the shared list the getter returns cannot be changed by callers.
     */
    private static final List<String> MATCH_FIELD_KEYS = Collections.unmodifiableList(Arrays.asList(
            "recedbillentry.e_recedbilltype", "recedbillentry.e_recedbillnumber", "recedbillentry.e_recedbillid",
            "recedbillentry.e_recedbillentryid", "recedbillentry.e_amttype", "recedbillentry.e_amount"));

    /**
     * 交易明细勾对记录分录的字段
     */
    public static List<String> getMatchFieldKeys() {
        return MATCH_FIELD_KEYS;
    }

    /**
     * 清空交易明细的勾对记录
     */
    public static void deleteRecedBillEntry(DynamicObject detail) {
        // Removes every record row in memory only; nothing is saved here.
        detail.getDynamicObjectCollection(RECED_ENTRY).clear();
    }

    /**
     * 新增一行勾对记录
     *
     * @param detail   交易明细
     * @param billType 业务单据实体标识
     * @param billNo   业务单据编号
     * @param billId   业务单据id
     * @param entryId  业务单据分录id，按表头勾对时为0
     * @param amtType  金额类型（兑换单的buy/sell/fee），其他单据为空
     * @param amount   勾对金额
     */
    public static void setRecedBillEntry(DynamicObject detail, String billType, String billNo, Long billId,
                                         Long entryId, String amtType, BigDecimal amount) {
        // Appends one row per call with no duplicate check, so two calls for the same bill add two
        // rows.
        DynamicObject entry = detail.getDynamicObjectCollection(RECED_ENTRY).addNew();
        entry.set("e_recedbilltype", billType);
        entry.set("e_recedbillnumber", billNo);
        entry.set("e_recedbillid", billId);
        entry.set("e_recedbillentryid", entryId);
        entry.set("e_amttype", amtType);
        entry.set("e_amount", amount);
    }

    /**
     * 交易明细勾对记录中的业务单据编号（去重）
     */
    public static List<String> getRecedBillNumber(DynamicObject[] details) {
        // Blank numbers are dropped and duplicates across all details collapsed in first-seen
        // order; e.g. "A", "", "B", "A" give [A, B].
        return Arrays.stream(details).flatMap(d -> d.getDynamicObjectCollection(RECED_ENTRY).stream())
                .map(e -> e.getString("e_recedbillnumber")).filter(StringUtils::isNotBlank)
                .distinct().collect(Collectors.toList());
    }

    /**
     * 参与勾对的资金单据过滤条件
     *
     * @param bizType       业务类型
     * @param onlyUnMatched 是否只取未完全匹配的单据
     * @param accountIdSet  交易明细的银行账户id
     * @param enableDate    规则启用日期，为空不限
     */
    public static QFilter getBillFilter(MatchBizTypeEnum bizType, boolean onlyUnMatched, Set<Object> accountIdSet, Date enableDate) {
        // Bills in state A are excluded, and the account field depends on the business type.
        QFilter filter = new QFilter("billstatus", "!=", "A");
        filter.and(new QFilter(getAccountField(bizType), "in", accountIdSet));
        if (onlyUnMatched) {
            // The or is built inside the argument, so it joins as one group: flag not ALL, or flag
            // null for bills never matched.
            filter.and(new QFilter("matchflag", "!=", AutoMatchFlagEnum.ALL.getValue()).or(QFilter.isNull("matchflag")));
        }
        if (enableDate != null) {
            // Transfer up and down bills are dated by transbilldate, every other type by bizdate.
            String dateField = MatchBizTypeEnum.TRANSUP == bizType || MatchBizTypeEnum.TRANSDOWN == bizType ? "transbilldate" : "bizdate";
            filter.and(new QFilter(dateField, ">=", enableDate));
        }
        return filter;
    }

    /**
     * 单据头对账标识码是否为空的过滤条件；对账标识码在分录上的单据返回null
     *
     * @param bizType 业务类型
     * @param isEmpty true：对账标识码为空，false：对账标识码不为空
     */
    public static QFilter getBankCheckFlagFilter(MatchBizTypeEnum bizType, boolean isEmpty) {
        String field = getHeadFlagField(bizType);
        // This type keeps its flag on entries, so the caller gets null and must leave the filter
        // out.
        if (field == null) {
            return null;
        }
        if (isEmpty) {
            // A single space counts as empty, the same as null.
            return QFilter.isNull(field).or(new QFilter(field, "=", " "));
        }
        // Not empty means neither null nor a single space; other blank text such as two spaces
        // passes.
        return new QFilter(field, "is not null", null).and(new QFilter(field, "!=", " "));
    }

    /**
     * 对账标识码在给定集合中的过滤条件
     */
    public static QFilter getBankCheckFlagFilter(MatchBizTypeEnum bizType, Set<String> bankCheckFlags) {
        String field;
        // Agent pay keeps the flag on entry, transfer up and down on entrys, transfer handle on
        // the head, every other type on bankcheckentity.
        if (MatchBizTypeEnum.AGENTPAY == bizType) {
            field = "entry.e_bankcheckflag";
        } else if (MatchBizTypeEnum.TRANSUP == bizType || MatchBizTypeEnum.TRANSDOWN == bizType) {
            field = "entrys.bankcheckflag";
        } else if (MatchBizTypeEnum.TRANSHANDLE == bizType) {
            field = "beibankcheckflag";
        } else {
            field = "bankcheckentity.ebankcheckflag";
        }
        return new QFilter(field, "in", bankCheckFlags);
    }

    /**
     * 资金单据的匹配状态字段
     */
    public static List<String> getBillFieldList(String billEntityKey) {
        // Fields are chosen by the resolved bill type, not by billEntityKey as given.
        String entity = AutoMatchServiceHelper.getRecedBillType(billEntityKey);
        if ("cas_paybill".equals(entity) || "cas_recbill".equals(entity)) {
            // Pay and receipt bills keep amounts for both directions.
            return Arrays.asList("matchflag", "matchamountpay", "unmatchamountpay", "matchamountrec", "unmatchamountrec");
        } else if ("ifm_transhandlebill".equals(entity)) {
            return Arrays.asList("matchflag", "matchamountpay", "unmatchamountpay");
        } else if (MatchAmountDealHelper.A_BUSINESS_TYPE.contains(entity)) {
            return Arrays.asList("matchflag", "matchamount", "unmatchamount", "ismatchbyhead");
        }
        // Any other type has only the flag.
        return Collections.singletonList("matchflag");
    }

    /**
     * 计算本次匹配后的已匹配金额、未匹配金额与匹配状态
     *
     * @param thisMatchAmount 本次匹配金额，负数为取消匹配
     * @param matchAmount     已匹配金额
     * @param unMatchAmount   未匹配金额
     * @return matchAmount、unMatchAmount、matchFlag，状态异常时另有matchFlagMsg
     */
    public static Map<String, Object> getMatchAmount(BigDecimal thisMatchAmount, BigDecimal matchAmount, BigDecimal unMatchAmount) {
        // Nulls count as zero; e.g. this 30, matched 50, unmatched 20 give 80 and -10, so the flag
        // is ERROR with the over-amount message.
        BigDecimal newMatch = nvl(matchAmount).add(nvl(thisMatchAmount));
        BigDecimal newUnMatch = nvl(unMatchAmount).subtract(nvl(thisMatchAmount));
        Map<String, Object> result = new HashMap<>(4);
        result.put("matchAmount", newMatch);
        result.put("unMatchAmount", newUnMatch);
        String flag = getMatchFlag(newMatch, newUnMatch);
        result.put("matchFlag", flag);
        if (AutoMatchFlagEnum.ERROR.getValue().equals(flag)) {
            // Negative unmatched means over-matching; otherwise matched went below zero, e.g. this
            // -60 on matched 50, unmatched 20 gives -10 and 80.
            result.put("matchFlagMsg", newUnMatch.signum() < 0
                    ? ResManager.loadKDString("匹配金额超出单据金额。", "AutoMatchHelper_0", "tmc-bei-business")
                    : ResManager.loadKDString("已匹配金额小于0。", "AutoMatchHelper_1", "tmc-bei-business"));
        }
        return result;
    }

    /**
     * 计算匹配金额；单据同时关联另一方向流水时，匹配状态综合两个方向
     *
     * @param relateOtherFlow    是否关联另一方向流水
     * @param otherMatchAmount   另一方向已匹配金额
     * @param otherUnMatchAmount 另一方向未匹配金额
     */
    public static Map<String, Object> getMatchAmount(BigDecimal thisMatchAmount, BigDecimal matchAmount, BigDecimal unMatchAmount,
                                                     boolean relateOtherFlow, BigDecimal otherMatchAmount, BigDecimal otherUnMatchAmount) {
        // Starts from the one-direction result; the other direction can change only the flag and
        // message, never the amounts.
        Map<String, Object> result = getMatchAmount(thisMatchAmount, matchAmount, unMatchAmount);
        // 另一方向没有待匹配金额时不参与综合
        if (!relateOtherFlow || (nvl(otherMatchAmount).signum() == 0 && nvl(otherUnMatchAmount).signum() == 0)) {
            return result;
        }
        String thisFlag = (String) result.get("matchFlag");
        String otherFlag = getMatchFlag(nvl(otherMatchAmount), nvl(otherUnMatchAmount));
        // An error in this direction wins and keeps its own message.
        if (AutoMatchFlagEnum.ERROR.getValue().equals(thisFlag)) {
            return result;
        }
        // An error on the other side turns the whole flag to ERROR with a message naming that
        // direction.
        if (AutoMatchFlagEnum.ERROR.getValue().equals(otherFlag)) {
            result.put("matchFlag", otherFlag);
            result.put("matchFlagMsg", ResManager.loadKDString("另一方向流水匹配金额异常。", "AutoMatchHelper_2", "tmc-bei-business"));
        } else if (!thisFlag.equals(otherFlag)) {
            // Differing flags combine to SOME; e.g. this ALL and other NONE give SOME, while ALL
            // and ALL stay ALL.
            result.put("matchFlag", AutoMatchFlagEnum.SOME.getValue());
        }
        return result;
    }

    /**
     * 将匹配计算结果写入单据，无异常信息时清空异常信息字段
     */
    public static void initMatchAmount(DynamicObject bill, Map<String, Object> matchResult, String matchAmtField,
                                       String unMatchAmtField, String matchFlagField, String matchFlagMsgField) {
        // Field names come from the caller, so one map fits bills with different amount fields.
        bill.set(matchAmtField, matchResult.get("matchAmount"));
        bill.set(unMatchAmtField, matchResult.get("unMatchAmount"));
        bill.set(matchFlagField, matchResult.get("matchFlag"));
        Object msg = matchResult.get("matchFlagMsg");
        // An empty string is written when there is no message, clearing a message left by an
        // earlier error.
        bill.set(matchFlagMsgField, msg == null ? "" : msg);
    }

    private static String getMatchFlag(BigDecimal matchAmount, BigDecimal unMatchAmount) {
        // Checked in order: any negative gives ERROR, zero matched gives NONE even when unmatched
        // is zero too, zero unmatched gives ALL, else SOME; e.g. 0 and 0 give NONE, 100 and 0 ALL,
        // 40 and 60 SOME.
        if (matchAmount.signum() < 0 || unMatchAmount.signum() < 0) {
            return AutoMatchFlagEnum.ERROR.getValue();
        } else if (matchAmount.signum() == 0) {
            return AutoMatchFlagEnum.NONE.getValue();
        } else if (unMatchAmount.signum() == 0) {
            return AutoMatchFlagEnum.ALL.getValue();
        }
        return AutoMatchFlagEnum.SOME.getValue();
    }

    private static String getAccountField(MatchBizTypeEnum bizType) {
        // Pay and agent pay bills filter on the payer's account, transfer handle on the agent
        // payer account, every other type on accountbank.
        if (MatchBizTypeEnum.PAY == bizType || MatchBizTypeEnum.AGENTPAY == bizType) {
            return "payeracctbank";
        } else if (MatchBizTypeEnum.TRANSHANDLE == bizType) {
            return "agentpayeraccount";
        }
        return "accountbank";
    }

    private static String getHeadFlagField(MatchBizTypeEnum bizType) {
        // Only pay, receipt and transfer handle bills carry the flag on the head.
        if (MatchBizTypeEnum.PAY == bizType || MatchBizTypeEnum.REC == bizType) {
            return "bankcheckflag";
        } else if (MatchBizTypeEnum.TRANSHANDLE == bizType) {
            return "beibankcheckflag";
        }
        return null;
    }

    private static BigDecimal nvl(BigDecimal amount) {
        // Null taken as zero, so the sums above never throw on a missing amount.
        return amount == null ? BigDecimal.ZERO : amount;
    }
}
