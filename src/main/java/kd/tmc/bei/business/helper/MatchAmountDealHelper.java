/*
 * Updates the matched amount, unmatched amount and match-status fields on business bills when bank
 * transaction flows are matched to them or unmatched from them. Receipt and payment bills use
 * field keys suffixed by direction. Batch agent-pay and up/down task bills update an entry row,
 * the header, or both. Exchange bills keep separate buy, sell and fee fields and roll them into
 * one header flag. AutoMatchHelper.getMatchAmount computes every new amount and flag; the match
 * methods take negative amounts to reverse, while the cancel methods take a positive amount and
 * negate it themselves.
 */
package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.bei.common.constants.BillTypeConstants;
import kd.tmc.bei.common.enums.AutoMatchBillEnum;
import kd.tmc.bei.common.enums.AutoMatchFlagEnum;
import kd.tmc.bei.common.enums.SourceBillTypeEnum;
import kd.tmc.bei.common.helper.SystemParameterHelper;

/**
 * @description: 自动匹配处理工具类
 */
public class MatchAmountDealHelper {

    /**
     * Bill types accepted by the receipt/payment match methods. ifm_transhandlebill is in this
     * list but not in the isPayOrRecBill lists below, so it always takes the three-argument
     * getMatchAmount path, without the opposite-direction amounts.
     */
    public static final List<String> BUSINESS_TYPE = Arrays.asList("cas_paybill_spanmainpart", SourceBillTypeEnum.PAYBILL.getValue(),
            SourceBillTypeEnum.PAYBILL_SYNONYM.getValue(),
            "cas_paybill_cash", SourceBillTypeEnum.RECBILL.getValue(), "ifm_transhandlebill"
            , SourceBillTypeEnum.PAYBILL_DCEP.getValue());
    // 按分录或表头匹配的单据类型：批量委托付款单、下拨任务单、上划任务单
    public static final List<String> A_BUSINESS_TYPE = Arrays.asList(SourceBillTypeEnum.AGENTPAYBILL.getValue(), AutoMatchBillEnum.DOWN_BILL.getName(), AutoMatchBillEnum.UP_BILL.getName());
    /**
     * Key fragments are joined with a direction suffix or a prefix to build field names, e.g.
     * "matchamount" + "pay" gives "matchamountpay", "buy" + "matchamount" gives "buymatchamount",
     * and "entry" + "matchamount" gives "entrymatchamount".
     */
    private static final String MATCH_AMT = "matchamount";
    private static final String UN_MATCH_AMT = "unmatchamount";
    private static final String MATCH_FLAG = "matchflag";
    private static final String MATCH_FLAG_MSG = "matchflagmsg";
    /**
     * The exchange-bill amount types; each one prefixes its own set of amount and flag fields, and
     * updataExchangeBill combines their flags.
     */
    private static final List<String> TRACE_TYPE = Arrays.asList("buy", "sell", "fee");


    /**
     * @description: 交易流水匹配单据（一对多）处理
     * @param: businessBill		需要更新的业务单据实体对象
     * @param: type		  付款类型（取值：rec/pay）
     * @param: thisMatchAmount		本次匹配金额，正数表示本次匹配金额，负数表示取消匹配金额
     * @param: billType		业务单据类型
     * @return: void
     */
    public static void matchManyToOne(DynamicObject businessBill, String type, BigDecimal thisMatchAmount, String billType) {
        // The whitelist check uses the billType argument rather than the entity's own name, so the
        // caller must pass the type that matches businessBill.
        if (!BUSINESS_TYPE.contains(billType)) {
            return;
        }
        // Any value other than "pay", including null, becomes "rec", so the built keys always end
        // in pay or rec.
        if ("pay".equals(type)) {
            type = "pay";
        } else {
            type = "rec";
        }
        String matchAmt = MATCH_AMT + type;
        String unMatchAmt = UN_MATCH_AMT + type;
        // These reads come before dealRelateOtherFlow, which only writes relateotherflow, so the
        // amounts are not affected by that call.
        BigDecimal matchAmount = businessBill.getBigDecimal(matchAmt);
        BigDecimal unMatchAmount = businessBill.getBigDecimal(unMatchAmt);
        // paybill 类单据与 recbill 单据包含 relateotherflow 字段
        boolean isPayOrRecBill = Arrays.asList("cas_paybill_spanmainpart", SourceBillTypeEnum.PAYBILL.getValue(),
                SourceBillTypeEnum.PAYBILL_SYNONYM.getValue(),
                "cas_paybill_cash", SourceBillTypeEnum.RECBILL.getValue(), SourceBillTypeEnum.PAYBILL_DCEP.getValue()).contains(businessBill.getDataEntityType().getName());
        // 处理是否关联另一种流水匹配状态参数
        dealRelateOtherFlow(businessBill);
        // relateotherflow was refreshed just above, so the receipt/payment branch reads the
        // current flag and also passes the opposite direction's matched and unmatched amounts to
        // getMatchAmount.
        Map<String, Object> tMatchResult;
        if (isPayOrRecBill) {
            // The opposite direction, e.g. type "pay" reads matchamountrec and unmatchamountrec.
            String otype = "pay".equals(type) ? "rec" : "pay";
            tMatchResult = AutoMatchHelper.getMatchAmount(thisMatchAmount, matchAmount, unMatchAmount, businessBill.getBoolean("relateotherflow"),
                    businessBill.getBigDecimal(MATCH_AMT + otype), businessBill.getBigDecimal(UN_MATCH_AMT + otype));
        } else {
            tMatchResult = AutoMatchHelper.getMatchAmount(thisMatchAmount, matchAmount, unMatchAmount);
        }
        // The result goes to the direction-specific amount keys, while the status is written to
        // the shared matchflag and matchflagmsg keys.
        AutoMatchHelper.initMatchAmount(businessBill, tMatchResult, matchAmt, unMatchAmt, MATCH_FLAG, MATCH_FLAG_MSG);
    }

    /**
     * @description:   处理关联与另一种流水匹配状态
     * @param: businessBill 根据单据类型设置 relateotherflow 标识
     * @return: void
     */
    private static void dealRelateOtherFlow(DynamicObject businessBill) {
        // 处理是否关联另一种流水匹配状态参数
        String billName = businessBill.getDataEntityType().getName();
        // Only the receipt bill and the two plain payment bill types get relateotherflow rewritten
        // here; every other bill keeps its stored value.
        if (SourceBillTypeEnum.RECBILL.getValue().equals(billName)) {
            // 收款单：付款人为组织类型且等于本组织时，取组织参数 cs1047
            String payerType = businessBill.getString("payertype");
            // payer is read as an id and compared with the receiving org's id below; both must be
            // non-null for the unboxed compareTo.
            Long payerId = businessBill.getLong("payer");
            Long payeeId = businessBill.getDynamicObject("org").getLong("id");
            // The flag follows org parameter cs1047 only when the payer is an org and the same org
            // that owns the receipt; in every other case it is set to false.
            if ("bos_org".equals(payerType) && payeeId.compareTo(payerId) == 0) {
                // The parameter is looked up for the bill's own org.
                boolean cs1047 = SystemParameterHelper.getParameterBoolean(businessBill.getDynamicObject("org").getLong("id"), "cs1047");
                businessBill.set("relateotherflow", cs1047);
            } else {
                businessBill.set("relateotherflow", false);
            }
        } else if (Arrays.asList(SourceBillTypeEnum.PAYBILL.getValue(), SourceBillTypeEnum.PAYBILL_SYNONYM.getValue()).contains(billName)) {
            // 付款单：同名转账单据类型，或非现金单据类型且收款人为组织类型并等于付款组织时，取组织参数 cs1047
            boolean isSame = Long.compare(BillTypeConstants.PAYBILL_SYN, businessBill.getLong("billtype.id")) == 0;
            // isSame compares the bill type with the same-name transfer type, and isNotCash
            // excludes the cash payment bill type.
            boolean isNotCash = Long.compare(BillTypeConstants.PAYBILL_CASH, businessBill.getLong("billtype.id")) != 0;
            String payeeType = businessBill.getString("payeetype");
            Long payerId = businessBill.getDynamicObject("org").getLong("id");
            Long payeeId = businessBill.getLong("payee");
            // A same-name transfer bill type takes cs1047 regardless of payee; otherwise the bill
            // must be non-cash, with an org payee equal to the paying org.
            if (isSame || (isNotCash && "bos_org".equals(payeeType) && payeeId.compareTo(payerId) == 0)) {
                boolean cs1047 = SystemParameterHelper.getParameterBoolean(businessBill.getDynamicObject("org").getLong("id"), "cs1047");
                businessBill.set("relateotherflow", cs1047);
            } else {
                // Every other payment bill has relateotherflow cleared.
                businessBill.set("relateotherflow", Boolean.FALSE);
            }
        }
    }

    /**
     * @description: 单据匹配交易流水（多对一）处理
     * @param: businessBill		需要更新的业务单据实体对象
     * @param: billType		业务单据类型
     * @param: type		  付款类型（取值：rec/pay）
     * @param: thisMatchAmount		本次匹配金额，正数表示本次匹配金额，负数表示取消匹配金额
     * @return: void
     */
    public static void matchOneToMany(DynamicObject businessBill, String billType, String type, BigDecimal thisMatchAmount) {
        // Same flow as matchManyToOne, except relateotherflow is not recomputed, so the flag
        // already stored on the bill is used.
        if (!BUSINESS_TYPE.contains(billType)) {
            return;
        }
        if ("pay".equals(type)) {
            type = "pay";
        } else {
            type = "rec";
        }
        // Keys are suffixed with the normalised direction, e.g. "rec" gives matchamountrec and
        // unmatchamountrec.
        String matchAmt = MATCH_AMT + type;
        String unMatchAmt = UN_MATCH_AMT + type;
        // 更新业务单据的已匹配金额/未匹配金额/匹配状态
        BigDecimal matchAmount = businessBill.getBigDecimal(matchAmt);
        BigDecimal unMatchAmount = businessBill.getBigDecimal(unMatchAmt);
        // paybill 类单据与 recbill 单据包含 relateotherflow 字段
        boolean isPayOrRecBill = Arrays.asList("cas_paybill_spanmainpart", SourceBillTypeEnum.PAYBILL.getValue(),
                SourceBillTypeEnum.PAYBILL_SYNONYM.getValue(),
                "cas_paybill_cash", SourceBillTypeEnum.RECBILL.getValue(), SourceBillTypeEnum.PAYBILL_DCEP.getValue()).contains(businessBill.getDataEntityType().getName());
        Map<String, Object> tMatchResult;
        // For receipt/payment bills the opposite direction's amounts are passed so getMatchAmount
        // can take the related flow into account when relateotherflow is set.
        if (isPayOrRecBill) {
            String otype = "pay".equals(type) ? "rec" : "pay";
            tMatchResult = AutoMatchHelper.getMatchAmount(thisMatchAmount, matchAmount, unMatchAmount, businessBill.getBoolean("relateotherflow"),
                    businessBill.getBigDecimal(MATCH_AMT + otype), businessBill.getBigDecimal(UN_MATCH_AMT + otype));
        } else {
            tMatchResult = AutoMatchHelper.getMatchAmount(thisMatchAmount, matchAmount, unMatchAmount);
        }
        // Amounts go to the direction-specific keys; the status goes to the shared matchflag and
        // matchflagmsg keys.
        AutoMatchHelper.initMatchAmount(businessBill, tMatchResult, matchAmt, unMatchAmt, MATCH_FLAG, MATCH_FLAG_MSG);
    }

    /**
     * @description: 批量委托付款/上划任务单/下拨任务单匹配银行交易流水（多对一）处理
     * @param: busnessBill		需要更新的业务单据实体对象
     * @param: billtype		  业务单据类型
     * @param: totalamount    本次总匹配金额，正数表示本次匹配金额，负数表示取消匹配金额
     * @param: billEntryId    分录id，大于0时按分录匹配，否则按表头匹配
     * @return: void
     */
    public static void matchManyToOne(DynamicObject busnessBill, String billtype, BigDecimal totalamount, Object billEntryId) {
        // Only agent-pay bills and up/down task bills are handled here; other types return
        // unchanged.
        if (!A_BUSINESS_TYPE.contains(billtype)) {
            return;
        }
        String entryName = "";
        // Task bills keep their rows in "entrys" and agent-pay bills in "entry"; entryName is
        // always set, because the whitelist check above only admits these three types.
        if (AutoMatchBillEnum.UP_BILL.getName().equals(billtype) || AutoMatchBillEnum.DOWN_BILL.getName().equals(billtype)) {
            entryName = "entrys";
        } else if (SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(billtype)) {
            entryName = "entry";
        }
        // billEntryId is parsed from its text, so it must be numeric. A positive id selects a row,
        // and that row must exist, since get() on an empty Optional throws. The row is matched by
        // equals against the raw object, so its boxed type must match the primary key type.
        if (Long.parseLong(billEntryId.toString()) > 0) {
            DynamicObjectCollection entries = busnessBill.getDynamicObjectCollection(entryName);
            DynamicObject entryRow = entries.stream().filter(y -> y.getPkValue().equals(billEntryId)).findFirst().get();
            // With the "entry" prefix the row's entry fields are updated first, then the same
            // amount is applied to the header.
            dealWithMatchProperty(entryRow, busnessBill, totalamount, "entry");
        } else {
            // A header-level match updates only the header and marks it ismatchbyhead.
            dealWithMatchProperty(busnessBill, busnessBill, totalamount, "");
        }
    }

    /**
     * @description: 批量任务单匹配单据（一对多）处理
     * @param: busnessBill		需要更新的业务单据实体对象
     * @param: billEntryId		分录id
     * @param: billtype		  业务单据类型
     * @param: totalAmount    本次总匹配金额，正数表示本次匹配金额，负数表示取消匹配金额
     * @return: BigDecimal
     */
    public static BigDecimal matchOneToMany(DynamicObject busnessBill, Long billEntryId, String billtype, BigDecimal totalAmount) {
        // Unsupported bill types are left untouched and return zero.
        if (!A_BUSINESS_TYPE.contains(billtype)) {
            return BigDecimal.ZERO;
        }
        String entryName = "";
        if (AutoMatchBillEnum.UP_BILL.getName().equals(billtype) || AutoMatchBillEnum.DOWN_BILL.getName().equals(billtype)) {
            entryName = "entrys";
        } else if (SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(billtype)) {
            entryName = "entry";
        }

        BigDecimal canMatchAmount = totalAmount;
        DynamicObjectCollection entrys = busnessBill.getDynamicObjectCollection(entryName);
        // Rows are matched on getLong("id"). Unlike the other batch method, an id that matches no
        // row falls back to a header-level match instead of failing.
        List<DynamicObject> selectedEntry = entrys.stream().filter(y -> billEntryId.equals(y.getLong("id"))).collect(Collectors.toList());
        if (selectedEntry != null && selectedEntry.size() > 0) {
            // Only the first matching row is updated; its amount is also applied to the header
            // inside dealWithMatchProperty.
            canMatchAmount = dealWithMatchProperty(selectedEntry.get(0), busnessBill, canMatchAmount, "entry");
        } else {
            canMatchAmount = dealWithMatchProperty(busnessBill, busnessBill, canMatchAmount, "");
        }
        // dealWithMatchProperty returns zero on every path, so this method also returns zero for
        // supported types.
        return canMatchAmount;
    }

    /**
     * @description: 交易流水/单据匹配兑换单记录处理
     * @param: businessBill		兑换单单据对象
     * @param: tracetype		匹配类型（取值：buy/sell/fee）
     * @param: thisMatchAmount	本次匹配金额
     * @return: void
     */
    public static void matchExchangeBill(DynamicObject businessBill, String tracetype, BigDecimal thisMatchAmount) {
        //兑换单,买入币种，卖出币种，手续费币种 三个匹配状态， 单据匹配流水时，加个判断，都全匹配后修改单据匹配状态
        if (businessBill == null
                || !SourceBillTypeEnum.EXCHANGEBILL.getValue().equals(businessBill.getDataEntityType().getName())
                || !TRACE_TYPE.contains(tracetype)) {
            // Null bills, other entity types and amount types outside buy/sell/fee are ignored.
            return;
        }
        // The prefixed keys select one amount type, e.g. "sell" reads sellmatchamount and
        // sellunmatchamount.
        Map<String, Object> tMatchResult = AutoMatchHelper.getMatchAmount(thisMatchAmount,
                businessBill.getBigDecimal(tracetype + MATCH_AMT), businessBill.getBigDecimal(tracetype + UN_MATCH_AMT));
        AutoMatchHelper.initMatchAmount(businessBill, tMatchResult, tracetype + MATCH_AMT, tracetype + UN_MATCH_AMT,
                tracetype + MATCH_FLAG, tracetype + MATCH_FLAG_MSG);
        // The header flag is recomputed after every per-type update, so it always reflects all
        // three amount types.
        updataExchangeBill(businessBill);
    }

    /**
     * @description: 更新汇兑单匹配状态
     * @param: businessBill
     * @return: void
     */
    public static void updataExchangeBill(DynamicObject businessBill) {
        // 当汇兑单的手续费金额为空或为0时 只统计买入、卖出的匹配状态
        boolean isZeroFee = businessBill.getBigDecimal("commissionamount") == null
                || BigDecimal.ZERO.compareTo(businessBill.getBigDecimal("commissionamount")) == 0;
        // The list collects the per-type flags that take part in the header status.
        List<String> matchflagList = new ArrayList<>(TRACE_TYPE.size());
        // With no commission the fee flag is skipped. Example: commission 0 with buy=ALL, sell=ALL
        // and fee=NONE gives [ALL, ALL], so the header becomes ALL rather than SOME.
        TRACE_TYPE.stream().filter(o -> isZeroFee && !"fee".equals(o) || !isZeroFee)
                .forEach(o -> matchflagList.add(businessBill.getString(o + MATCH_FLAG)));
        // Precedence is: all NONE, then all ALL, then any ERROR, else SOME. The list is never
        // empty, because buy and sell are always included.
        if (matchflagList.stream().allMatch(o -> AutoMatchFlagEnum.NONE.getValue().equals(o))) {
            businessBill.set(MATCH_FLAG, AutoMatchFlagEnum.NONE.getValue());
        } else if (matchflagList.stream().allMatch(o -> AutoMatchFlagEnum.ALL.getValue().equals(o))) {
            businessBill.set(MATCH_FLAG, AutoMatchFlagEnum.ALL.getValue());
        } else if (matchflagList.stream().anyMatch(o -> AutoMatchFlagEnum.ERROR.getValue().equals(o))) {
            businessBill.set(MATCH_FLAG, AutoMatchFlagEnum.ERROR.getValue());
        } else {
            businessBill.set(MATCH_FLAG, AutoMatchFlagEnum.SOME.getValue());
        }
    }

    /**
     * With type "" the fields of dy itself are updated as the header. With "entry" the row's
     * entrymatchamount, entryunmatchamount and entrymatchflag are updated, and billDy's header
     * fields then receive the same total.
     */
    public static BigDecimal dealWithMatchProperty(DynamicObject dy, DynamicObject billDy, BigDecimal totalamount, String type) {
        // This empty map is replaced by the getMatchAmount result below before it is read.
        Map<String, Object> tMatchResult = new HashMap<>(4);
        // 回单可再次匹配金额默认0
        BigDecimal canMatchAmount = BigDecimal.ZERO;
        BigDecimal matchAmount = dy.getBigDecimal(type + MATCH_AMT);
        BigDecimal unMatchAmount = dy.getBigDecimal(type + UN_MATCH_AMT);
        tMatchResult = AutoMatchHelper.getMatchAmount(totalamount, matchAmount, unMatchAmount);
        // A null result leaves the row or header unchanged.
        if (tMatchResult != null) {
            dy.set(type + MATCH_AMT, tMatchResult.get("matchAmount"));
            dy.set(type + UN_MATCH_AMT, tMatchResult.get("unMatchAmount"));
            dy.set(type + MATCH_FLAG, tMatchResult.get("matchFlag"));
            if (tMatchResult.containsKey("matchFlagMsg")) {
                // Here the error text is stored under matcherrmsg, not matchflagmsg.
                dy.set(type + "matcherrmsg", tMatchResult.get("matchFlagMsg"));
            }
        }
        // For an entry match the same totalamount is also applied to the header, so the header's
        // matched amount builds up the sum of its rows' matches.
        if (!type.isEmpty()) {
            matchAmount = billDy.getBigDecimal(MATCH_AMT);
            unMatchAmount = billDy.getBigDecimal(UN_MATCH_AMT);
            // The header is computed from its own current matched and unmatched amounts,
            // independently of the row result.
            tMatchResult = AutoMatchHelper.getMatchAmount(totalamount, matchAmount, unMatchAmount);
            if (tMatchResult != null) {
                billDy.set(MATCH_AMT, tMatchResult.get("matchAmount"));
                billDy.set(UN_MATCH_AMT, tMatchResult.get("unMatchAmount"));
                billDy.set(MATCH_FLAG, tMatchResult.get("matchFlag"));
                if (tMatchResult.containsKey("matchFlagMsg")) {
                    billDy.set("matcherrmsg", tMatchResult.get("matchFlagMsg"));
                }
            }
        } else {
            // A header-only match sets ismatchbyhead; dealCancelMatchObj clears it once the
            // header's matched amount returns to zero.
            dy.set("ismatchbyhead", "1");
        }
        // canMatchAmount is never reassigned, so the method returns zero.
        return canMatchAmount;
    }

    /**
     * @description: 取消匹配交易流水处理
     * @param: type		付款类型（取值：rec/pay）
     * @param: amount	取消匹配金额
     * @param: entryId	分录id
     * @param: bizDto	需要更新的业务单据实体对象
     * @return: void
     */
	public static void dealCancelMatchInfo(String type, BigDecimal amount, Long entryId, DynamicObject bizDto) {
        // Unlike the match methods, this check uses the entity's own name and accepts both
        // whitelists.
        if (!BUSINESS_TYPE.contains(bizDto.getDataEntityType().getName())
                && !A_BUSINESS_TYPE.contains(bizDto.getDataEntityType().getName())) {
			return;
		}
        BigDecimal totalAmt = BigDecimal.ZERO;
        // Receipt and payment bills use the direction-suffixed keys; batch bills switch to the
        // unsuffixed header keys further down.
        String matchAmt = MATCH_AMT + type;
        String unMatchAmt = UN_MATCH_AMT + type;
        // The total-amount field is chosen by entity: actrecamt for receipts, actpayamt for
        // transfer handling, and totalpayamt for the remaining payment types.
        if ("cas_recbill".equals(bizDto.getDataEntityType().getName())) {
            totalAmt = bizDto.getBigDecimal("actrecamt");
        } else if ("ifm_transhandlebill".equals(bizDto.getDataEntityType().getName())) {
            // 调拨要用实付
            totalAmt = bizDto.getBigDecimal("actpayamt");
        } else if ("cas_agentpaybill".equals(bizDto.getDataEntityType().getName())
                || "fca_transupbill".equals(bizDto.getDataEntityType().getName())
                || "fca_transdownbill".equals(bizDto.getDataEntityType().getName())) {
            // A non-zero entryId first reverses that row. The header is reversed afterwards in
            // every case.
            if (Long.compare(entryId, 0L) != 0) {
                String entityName = "entrys";
                String totalAmtKey = "transamt";
                // Agent-pay bills keep rows under "entry" with amount e_amount; task bills keep
                // them under "entrys" with transamt.
                if ("cas_agentpaybill".equals(bizDto.getDataEntityType().getName())) {
                    entityName = "entry";
                    totalAmtKey = "e_amount";
                }
                dealCancelMatchEntryInfo(bizDto, entryId, amount, entityName, totalAmtKey);
            }
            // Batch bill headers have no direction suffix on their amount keys.
            matchAmt = MATCH_AMT;
            unMatchAmt = UN_MATCH_AMT;
            if ("cas_agentpaybill".equals(bizDto.getDataEntityType().getName())) {
                totalAmt = bizDto.getBigDecimal("payamount");
            } else {
                totalAmt = bizDto.getBigDecimal("amount");
            }

        } else {
            totalAmt = bizDto.getBigDecimal("totalpayamt");
        }
        // The bill is passed both as the object to update and as billDy, which selects the
        // error-message key.
        dealCancelMatchObj(bizDto, matchAmt, unMatchAmt, amount, totalAmt, MATCH_FLAG, Boolean.FALSE, bizDto, type);
	}

    /**
     * @description: 取消匹配数量二次处理
     * @param: bizDto		操作对象
     * @param: matchAmt	取消匹配金额key
     * @param: totalAmt		获取匹配总金额
     * @param: isEntry		是否分录标识
     * @return: void
     */
    private static void dealCancelMatchObj(DynamicObject bizDto, String matchAmt, String unMatchAmt, BigDecimal amount,
                                           BigDecimal totalAmt, String matchFlag, Boolean isEntry, DynamicObject billDy, String type) {
        Map<String, Object> tMatchResult = null;
        // The opposite-direction path needs the entity to actually define relateotherflow, in
        // addition to being a receipt/payment type.
        boolean hasRelateOtherFlow = bizDto.getDataEntityType().getProperties().stream().anyMatch(o -> "relateotherflow".equals(o.getName()));
        boolean isPayOrRecBill = Arrays.asList("cas_paybill_spanmainpart", SourceBillTypeEnum.PAYBILL.getValue(),
                SourceBillTypeEnum.PAYBILL_SYNONYM.getValue(),
                "cas_paybill_cash", SourceBillTypeEnum.RECBILL.getValue(), SourceBillTypeEnum.PAYBILL_DCEP.getValue()).contains(bizDto.getDataEntityType().getName());
        if (isPayOrRecBill && hasRelateOtherFlow) {
            String otype = "pay".equals(type) ? "rec" : "pay";
            // The cancel amount is negated so a positive input reverses a match, e.g. amount 100
            // with matched 300 is handled as a change of -100.
            tMatchResult = AutoMatchHelper.getMatchAmount(amount.negate(), bizDto.getBigDecimal(matchAmt), bizDto.getBigDecimal(unMatchAmt),
                    bizDto.getBoolean("relateotherflow"), bizDto.getBigDecimal(MATCH_AMT + otype), bizDto.getBigDecimal(UN_MATCH_AMT + otype));
        } else {
            tMatchResult = AutoMatchHelper.getMatchAmount(amount.negate(), bizDto.getBigDecimal(matchAmt), bizDto.getBigDecimal(unMatchAmt));
        }

        // An empty or null result leaves all fields as they were.
        if (tMatchResult != null && tMatchResult.size() > 0) {
            bizDto.set(matchAmt, tMatchResult.get("matchAmount"));
            bizDto.set(unMatchAmt, tMatchResult.get("unMatchAmount"));
            bizDto.set(matchFlag, tMatchResult.get("matchFlag"));
            if (tMatchResult.containsKey("matchFlagMsg")) {
                // The error text goes to entrymatcherrmsg for batch rows, matcherrmsg for batch
                // headers, and matchflagmsg for all other bills.
                if (A_BUSINESS_TYPE.contains(billDy.getDataEntityType().getName())) {
                    if (isEntry) {
                        bizDto.set("entrymatcherrmsg", tMatchResult.get("matchFlagMsg"));
                    } else {
                        bizDto.set("matcherrmsg", tMatchResult.get("matchFlagMsg"));
                    }
                } else {
                    bizDto.set(MATCH_FLAG_MSG, tMatchResult.get("matchFlagMsg"));
                }
            }
        }

        // Once a batch header's matched amount is back to zero, ismatchbyhead is cleared so the
        // header can be matched by entry again.
        if (A_BUSINESS_TYPE.contains(bizDto.getDataEntityType().getName()) && !isEntry && bizDto.getBigDecimal(matchAmt).compareTo(BigDecimal.ZERO) == 0) {
            bizDto.set("ismatchbyhead", Boolean.FALSE);
        }
    }

    /**
     * @description: 取消匹配交易流水处理
     * @param: bizDto		需要更新的业务单据实体对象
     * @param: entryId			分录id
     * @param: amount			取消匹配金额
     * @param: entityName		分录标识
     * @param: totalAmtKey	    分录金额字段
     * @return: void
     */
    public static void dealCancelMatchEntryInfo(DynamicObject bizDto, Long entryId, BigDecimal amount,
                                                String entityName, String totalAmtKey) {
        DynamicObjectCollection entry = bizDto.getDynamicObjectCollection(entityName);
        // The row must exist in the collection, since get() on an empty Optional throws.
        DynamicObject row = entry.stream().filter(y -> y.getPkValue().equals(entryId)).findFirst().get();
        BigDecimal totalAmt = row.getBigDecimal(totalAmtKey);
        String matchAmtKey = "entrymatchamount";
        String unMatchAmtKey = "entryunmatchamount";
        String matchFlagKey = "entrymatchflag";
        // The row is updated through the entry-prefixed keys with isEntry true; the header bill is
        // passed as billDy, and the direction is null.
        dealCancelMatchObj(row, matchAmtKey, unMatchAmtKey, amount, totalAmt, matchFlagKey, Boolean.TRUE, bizDto, null);
	}

    /**
     * @description: 交易流水取消匹配兑换单时处理汇兑单
     */
    public static void matchExchangeBill(DynamicObject businessBill, DynamicObject detail) {
        // 仅处理汇兑单，按汇兑详情中关联本单的记录回退各类型的匹配金额
        if (businessBill == null || detail == null
                || !SourceBillTypeEnum.EXCHANGEBILL.getValue().equals(businessBill.getDataEntityType().getName())) {
            // Only exchange bills with a non-null detail are processed.
            return;
        }
        // Only detail rows that point back to this exchange bill, by source type and id, are
        // reversed.
        detail.getDynamicObjectCollection("recedbillentry").stream()
                .filter(o -> (SourceBillTypeEnum.EXCHANGEBILL.getValue().equals(o.getString("e_recedbilltype"))
                        && Long.compare(businessBill.getLong("id"), o.getLong("e_recedbillid")) == 0))
                .forEach(o -> {
                    // e_amttype gives the prefix, so each row reverses only its own buy, sell or
                    // fee fields.
                    String tracetype = o.getString("e_amttype");
                    // The row amount is negated, e.g. an e_amount of 50 lowers that type's matched
                    // amount by 50.
                    Map<String, Object> tMatchResult = AutoMatchHelper.getMatchAmount(o.getBigDecimal("e_amount").negate(),
                            businessBill.getBigDecimal(tracetype + MATCH_AMT), businessBill.getBigDecimal(tracetype + UN_MATCH_AMT));
                    AutoMatchHelper.initMatchAmount(businessBill, tMatchResult, tracetype + MATCH_AMT, tracetype + UN_MATCH_AMT,
                            tracetype + MATCH_FLAG, tracetype + MATCH_FLAG_MSG);
                });
        // The header flag is recomputed once, after all matching rows have been reversed.
        updataExchangeBill(businessBill);
    }
}
