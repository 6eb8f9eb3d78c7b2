package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.bei.common.param.AutoMatchInfoParam;

public class AutoMatchServiceHelper {

    private final static Log logger = LogFactory.getLog(AutoMatchServiceHelper.class);
    /**
     * Key under which the match parameters are stored in the `CommonParam` as a JSON list.
     */
    private static final String AUTOMATCHINFOKEY = "AutoMatchInfoList";

    public static final String RECEREDWAY = "receredway";//对账方式
    public static final String RULENAME = "rulename";//规则名称
    public static final String DOEXECUTE = "DoExecute";

    public static final String AUTORECPAYBIZBILLID = "autoRecPayBizBillId";

    /**
     * Keys of the inner map built by `getFieldMap`.
     */
    private static final String PRE_MATCH_AMT = "preMatchAmount";
    private static final String MATCH_FLAG = "matchFlag";
    private static final String IS_PRE_FLAG = "isPreFlag";

    public static final String IS_DELETE_WORK = "isDeleteWork";

    public static final List<String> mTmcDb = Arrays.asList("fca_transupbill", "fca_transdownbill", "ifm_transhandlebill");

    /**
     * 获取公共参数对象
     *
     * @param param 中间业务单时param为公共参数
     * @return 公共参数
     */
    public static CommonParam getCommonParam(Object param) {
        // Never returns null: any other object, null included, is replaced by a new empty
        // `CommonParam`.
        if (param instanceof CommonParam) {
            return (CommonParam) param;
        }
        return new CommonParam();
    }

    /**
     * 获取参数 AutoMatchInfoParam
     *
     * @param comParam param
     * @return AutoMatchInfoParam列表，解析失败时为空列表
     */
    public static List<AutoMatchInfoParam> getAutoMatchInfoList(CommonParam comParam) {
        String tAutoMatchInfoListStr = comParam.getString(AUTOMATCHINFOKEY);
        List<AutoMatchInfoParam> tAutoMatchInfoParamList = new ArrayList<>();
        // A parse failure is logged with its stack trace and the empty list created above is
        // returned.
        try {
            tAutoMatchInfoParamList = SerializationUtils.fromJsonStringToList(tAutoMatchInfoListStr, AutoMatchInfoParam.class);
        } catch (Exception e) {
            logger.error("获取AutoMatchInfoParam：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return tAutoMatchInfoParamList;
    }

    /**
     * 批量更新方法
     *
     * @param entityName 实体标识
     * @param tUpdateSql 更新sql
     * @param paramList  每次更新的参数
     * @return 全部更新到数据时为true
     */
    public static boolean executeBatchSql(String entityName, String tUpdateSql, List<Object[]> paramList) {
        // With no parameter rows no SQL is run and the result is false.
        if (paramList == null || paramList.isEmpty()) {
            return false;
        }
        List<Integer> updateInfos = new ArrayList<>(paramList.size());
        for (Object[] param : paramList) {
            logger.info("executeBatchSql:entityName:{},tUpdateSql:{},paramList:{}", entityName, tUpdateSql, param);
            // Each row is a separate update call, with the database route looked up again from the
            // entity's metadata every time.
            int updateInfo = DB.update(DBRoute.of(EntityMetadataCache.getDataEntityType(entityName).getDBRouteKey()), tUpdateSql, param);
            logger.info("executeBatchSql:updateInfos:{}", updateInfo);
            updateInfos.add(updateInfo);
        }
        // Checked only after every row has run. For row counts 1, 0 and 2 the method returns
        // false, yet the first and third updates have already been applied.
        for (int updateInfo : updateInfos) {
            if (updateInfo <= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 构建单据头字段对应的预收付余额、预收付标识、匹配标识字段映射
     *
     * @param headProp              单据头字段
     * @param preMatchAmountProp    预收款余额/预付款余额
     * @param isPreFlagProp         预收款/预付款
     * @param matchFlagProp         已匹配对账
     * @return                      字段映射
     */
    public static Map<String, Map<String, String>> getFieldMap(String headProp, String preMatchAmountProp, String isPreFlagProp, String matchFlagProp) {
        Map<String, String> fieldMap = new HashMap<>(3);
        // Blank or null field names are left out, so the inner map may hold fewer than three keys.
        if (preMatchAmountProp != null && preMatchAmountProp.trim().length() > 0) {
            fieldMap.put(PRE_MATCH_AMT, preMatchAmountProp);
        }
        if (isPreFlagProp != null && isPreFlagProp.trim().length() > 0) {
            fieldMap.put(IS_PRE_FLAG, isPreFlagProp);
        }
        if (matchFlagProp != null && matchFlagProp.trim().length() > 0) {
            fieldMap.put(MATCH_FLAG, matchFlagProp);
        }
        Map<String, Map<String, String>> resultMap = new HashMap<>(1);
        // A null header field becomes the key "", and the outer map always holds exactly one
        // entry.
        resultMap.put(headProp != null ? headProp.trim() : "", fieldMap);
        return resultMap;
    }

    /**
     * 智能付款单、智能收款单是自动生成 自动复核
     *
     * @param autoRecPayBizBillIdSet 自动收付的业务单id
     * @param tRecedBillsMap         单据类型-单据id-单据
     * @param isAutoRecPay           true:自动复核 false:自动付款
     * @return 单据类型-符合状态的单据id
     */
    public static Map<String, List<Long>> getAutoRecPayMap(Set<Object> autoRecPayBizBillIdSet, Map<String, Map<Long, DynamicObject>> tRecedBillsMap, Boolean isAutoRecPay) {
        Map<String, List<Long>> tAutoRecPayMap = new HashMap<>(2);
        // A null id set yields an empty map; `tRecedBillsMap` itself must not be null.
        if (autoRecPayBizBillIdSet == null) {
            return tAutoRecPayMap;
        }
        tRecedBillsMap.entrySet().forEach(tRecedBillsEntry -> {
            // The type is normalised only for this test. The output keeps the original key, for
            // example `cas_paybill_cash`.
            if (Arrays.asList("cas_paybill", "cas_recbill").contains(getRecedBillType(tRecedBillsEntry.getKey()))) {
                List<Long> qualifiedIds;
                // Auto review keeps bills in audit status; otherwise bills in paid status are
                // kept. Either way the bill id must also be in the auto receipt/payment set.
                if (isAutoRecPay) {
                    qualifiedIds = tRecedBillsEntry.getValue().entrySet().stream().filter(o -> autoRecPayBizBillIdSet.contains(o.getKey()) && BillStatusEnum.AUDIT.getValue().equals(o.getValue().getString("billstatus"))).map(o -> o.getKey()).collect(Collectors.toList());
                } else {
                    qualifiedIds = tRecedBillsEntry.getValue().entrySet().stream().filter(o -> autoRecPayBizBillIdSet.contains(o.getKey()) && BillStatusEnum.PAY.getValue().equals(o.getValue().getString("billstatus"))).map(o -> o.getKey()).collect(Collectors.toList());
                }
                // Bill types with no qualifying ids are not added to the map.
                if (qualifiedIds.size() > 0) {
                    tAutoRecPayMap.put(tRecedBillsEntry.getKey(), qualifiedIds);
                }
            }
        });
        return tAutoRecPayMap;
    }

    /**
     * 获取recedbilltype
     * 付款单为多个实体时，统一为cas_paybill
     *
     * @param key recedbilltype
     * @return 标准recedbilltype
     */
    public static String getRecedBillType(String key) {
        // These four payment-bill entities are all treated as `cas_paybill`; any other key is
        // returned unchanged.
        if (Arrays.asList("cas_paybill_synonym", "cas_paybill_cash", "cas_paybill_spanmainpart", "cas_paybill_dcep").contains(key)) {
            return "cas_paybill";
        } else {
            return key;
        }
    }

    /**
     * 获取业务单类型
     *
     * @param tSourceEntity recedbilltype
     * @return 标准业务单实体标识
     */
    public static String getBunessType(String tSourceEntity) {
        // Only the two intelligent payment/receipt entities map to a business type; every other
        // entity gives null.
        if ("bei_intelpay".equals(tSourceEntity)) {
            return "pay";
        } else if ("bei_intelrec".equals(tSourceEntity)) {
            return "rec";
        }
        return null;
    }

    /**
     * Merges the flags in `bankcheckflag` into `bankcheckBill` and cuts the result to `maxLength`
     * characters when `maxLength` is positive. Both inputs are trimmed and blanks become null.
     */
    public static String getbankcheckBill(String bankcheckBill, String bankcheckflag, int maxLength) {
        //去空白，空串转为null
        bankcheckBill = StringUtils.trimToNull(bankcheckBill);
        bankcheckflag = StringUtils.trimToNull(bankcheckflag);
        // When one side is empty the other is returned; when both are empty the result is null.
        if (bankcheckBill == null || bankcheckflag == null) {
            bankcheckBill = bankcheckflag != null ? bankcheckflag : bankcheckBill;
            if (bankcheckBill != null && maxLength > 0 && bankcheckBill.length() > maxLength) {
                bankcheckBill = bankcheckBill.substring(0, maxLength);
            }
            return bankcheckBill;
        }
        if (bankcheckBill.equals(bankcheckflag)) {
            if (bankcheckBill != null && maxLength > 0 && bankcheckBill.length() > maxLength) {
                bankcheckBill = bankcheckBill.substring(0, maxLength);
            }
            return bankcheckBill;
        }
        // Tokens are split on commas without trimming and joined in first-seen order with
        // duplicates dropped. For example, "A,B" with "B,C" gives "A,B,C".
        List<String> flagList = new ArrayList<>(10);
        flagList.addAll(Arrays.asList(bankcheckBill.split(",")));
        flagList.addAll(Arrays.asList(bankcheckflag.split(",")));
        bankcheckBill = flagList.stream().distinct().reduce((s1, s2) -> String.join(",", s1, s2)).orElse(null);
        // Truncation counts characters and can cut a token in half. For example, "A,B,C" with
        // `maxLength` 3 becomes "A,B".
        if (bankcheckBill != null && maxLength > 0 && bankcheckBill.length() > maxLength) {
            bankcheckBill = bankcheckBill.substring(0, maxLength);
        }
        return bankcheckBill;
    }

    /**
     * 明细的流水去掉业务单后，更新业务单
     *
     * @param bussFlag   业务单原流水
     * @param detailFlag 明细原流水
     * @return 更新后业务单
     */
    public static String dealBankcheckflag(String bussFlag, String detailFlag) {
        // With either value null the business flag comes back unchanged.
        if (bussFlag == null || detailFlag == null) {
            return bussFlag;
        }
        // Identical strings leave nothing, so null is returned.
        if (bussFlag.equals(detailFlag)) {
            return null;
        }
        List<String> flagList = new ArrayList<>(10);
        flagList.addAll(Arrays.asList(bussFlag.split(",")));
        // `removeAll` drops every occurrence of each detail token. "A,B,C" minus "B" gives "A,C",
        // and removing all tokens gives null.
        flagList.removeAll(Arrays.asList(detailFlag.split(",")));
        return flagList.stream().distinct().reduce((s1, s2) -> String.join(",", s1, s2)).orElse(null);
    }

    /**
     * 兑换类型(明细对账类型)与兑换业务单bankcheckflag字段的映射
     */
    private static final Map<String, String> TRACETYPEMAP = new HashMap<String, String>(3){
        private  static final long serialVersionUID=1L;
        {
            // Only these three trace types have a flag field; any other type leaves the flags
            // alone.
            put("buy", "buybankcheckflag");
            put("sell", "sellingbankcheckflag");
            put("fee", "feebankcheckflag");
        }
    };


    /**
     * 更新兑换单
     *
     * @param busnessBill       兑换单
     * @param tracetype         对账类型
     * @param bankcheckflag     流水
     * @param traceDate         实际兑换日期明细业务日期大于实际兑换日期时，取明细业务日期
     */
    public static void updataExchangeBill(DynamicObject busnessBill, String tracetype, String bankcheckflag, Date traceDate) {
        if (TRACETYPEMAP.containsKey(tracetype)) {
            String flagField = TRACETYPEMAP.get(tracetype);
            String bankcheckBill = busnessBill.getString(flagField);
            // The merged flag string is capped at 1024 characters.
            busnessBill.set(flagField, getbankcheckBill(bankcheckBill, bankcheckflag, 1024));
        }
        Date exchangedate = busnessBill.getDate("acttradedate");
        // Keeps the later of the stored trade date and `traceDate`. For a stored date of the 5th
        // and a detail date of the 3rd the 5th stays; a missing stored date takes `traceDate`.
        busnessBill.set("acttradedate", exchangedate != null && exchangedate.compareTo(traceDate) > 0 ? exchangedate : traceDate);
    }

    /**
     * 更新取消对账信息
     *
     * @param busnessBill   兑换单
     * @param tracetype     对账类型
     * @param bankcheckflag 流水
     * @param traceDate     实际兑换日期
     */
    public static void cancelExchangeBill(DynamicObject busnessBill, String tracetype, String bankcheckflag, Date traceDate) {
        if (TRACETYPEMAP.containsKey(tracetype)) {
            String flagField = TRACETYPEMAP.get(tracetype);
            String bankcheckBill = busnessBill.getString(flagField);
            // After the detail's tokens are removed, the empty second argument only trims the
            // remainder and caps it at 1024 characters.
            busnessBill.set(flagField, getbankcheckBill(dealBankcheckflag(bankcheckBill, bankcheckflag), "", 1024));
        }
        // The trade date is overwritten with `traceDate` for every trace type, including ones not
        // in the map.
        busnessBill.set("acttradedate", traceDate);
    }

    /**
     * 获取最新的业务日期
     *
     * @param detailDoArr 明细数据集合
     * @return 单据类型-单据id-bizdate
     */
    public static Map<String, Map<Long, Date>> getBizDate(DynamicObject[] detailDoArr) {
        // Groups the receipt/payment entry rows of all given details by bill type, collecting a
        // set of bill ids for each type.
        Map<String, Set<Long>> recedbillMap = Arrays.stream(detailDoArr).map(o -> o.getDynamicObjectCollection("recedbillentry")).flatMap(o -> o.stream()).collect(Collectors.groupingBy(k -> k.getString("e_recedbilltype"), Collectors.mapping(v -> v.getLong("e_recedbillid"), Collectors.toSet())));
        Set<Long> detailIds = Arrays.stream(detailDoArr).map(o -> o.getLong("id")).collect(Collectors.toSet());
        Map<String, HashSet<Long>> srcBills = new HashMap<>(recedbillMap.size());
        recedbillMap.entrySet().forEach(entry -> {
            // Source bills are looked up under the normalised bill type and merged across all
            // types into `srcBills`.
            Map<String, HashSet<Long>> result = BFTrackerServiceHelper.findSourceBills(getRecedBillType(entry.getKey()), entry.getValue().toArray(new Long[0]));
            SmartRecPayHelper.mergerMap(srcBills, result);
        });
        Map<String, Map<Long, Date>> recedbillidMap = new HashMap<>();
        Set<Long> srcBillIds = srcBills.entrySet().stream().filter(o -> Arrays.asList("bei_transdetail_cas", "bei_intelpay", "bei_intelrec").contains(o.getKey())).map(o -> o.getValue()).flatMap(o -> o.stream()).collect(Collectors.toSet());
        // The given details are removed, so only other transaction details that fed the same bills
        // are examined. If none remain the map is empty.
        srcBillIds.removeAll(detailIds);
        if (srcBillIds.size() > 0) {
            String matchFieldKeys = AutoMatchHelper.getMatchFieldKeys().stream().collect(Collectors.joining(","));
            // Only `bei_transdetail_cas` is queried, with `bizdate` and the match field keys, for
            // all collected source ids.
            DynamicObjectCollection srcDetails = QueryServiceHelper.query("bei_transdetail_cas", "id,bizdate," + matchFieldKeys, new QFilter("id", QCP.in, srcBillIds).toArray());
            if (srcDetails.size() > 0) {
                // Groups by entry bill type and bill id and keeps the latest non-null `bizdate`.
                // For dates of the 3rd, null and the 5th it keeps the 5th.
                recedbillidMap.putAll(srcDetails.stream().collect(Collectors.groupingBy(k -> k.getString("recedbillentry.e_recedbilltype"), Collectors.groupingBy(k -> k.getLong("recedbillentry.e_recedbillid"), Collectors.mapping(o -> o.getDate("bizdate"), Collectors.reducing(null, (a, b) -> a == null || (b != null && b.compareTo(a) > 0) ? b : a))))));
            }
        }
        return recedbillidMap;
    }


}
