/*
 * Turns one bank response page of transaction details into saved bei_transdetail_cas records.
 * handleResultBody parses the JSON body and finds stored records by detail id or unique sequence.
 * It fills each new or matched record and saves updates and inserts in two separate "banksave"
 * calls. It then leaves those records, their save options and the page's details and progress in
 * transDetailResult for a later matching step. detailQueryInfo is shared with the request builder
 * and the bank log: the failure handlers mark it unsuccessful, and a handled page writes its
 * last-page flag into it.
 */
package kd.tmc.bei.business.ebservice.service.detail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.sdk.tmc.bei.extpoint.transdetail.IFillTransDetail;
import kd.tmc.bei.business.ebservice.request.DownTransDetailBuilder;
import kd.tmc.bei.business.helper.TransDetailHelper;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.bei.common.helper.BankCateHelper;
import kd.tmc.bei.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.DetailQueryInfo;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.detail.Detail;
import kd.tmc.fbp.webapi.ebentity.biz.detail.DetailResponseBody;

/**
 * Each instance keeps the result object that handleResultBody fills and getEBResult returns, so
 * the result must be read from the same instance that handled the body.
 */
public class DetailQueryService implements IEBService<TransDetailResult> {

    private static final Log logger = LogFactory.getLog(DetailQueryService.class);
    /**
     * Created up front, so getEBResult never returns null, even after an error or an empty page.
     */
    private TransDetailResult transDetailResult = new TransDetailResult();
    private DetailQueryInfo detailQueryInfo;

    public DetailQueryService(DetailQueryInfo detailQueryInfo) {
        this.detailQueryInfo = detailQueryInfo;
    }

    @Override
    public boolean validate() {
        // No checks are done here, so every query passes validation.
        return true;
    }

    @Override
    public void beforeRequest() {
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        // Does the same as handleEBException: marks the query as failed and keeps only the
        // message; the exception is not used.
        detailQueryInfo.setSuccess(false);
        //记录下载是否成功
        transDetailResult.setErrMsg(errMsg);
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        // The raw result body and exception are ignored; only the failure flag and message are
        // kept.
        detailQueryInfo.setSuccess(false);
        //记录下载是否成功
        transDetailResult.setErrMsg(errMsg);
    }

    @Override
    public void handleResultBody(String resultBody) {
        logger.info("handleResultBody is start that");
        // The anonymous TypeReference subclass lets fastjson see the generic target type.
        DetailResponseBody detailResponseBody = JSON.parseObject(resultBody, new TypeReference<DetailResponseBody>() {
        });

        // The last-page flag and total count are recorded before the empty check, so they are set
        // even when the page has no details.
        detailQueryInfo.setLastPage(detailResponseBody.isLastPage());
        transDetailResult.setTotalCount(detailResponseBody.getTotalCount());
        List<Detail> details = detailResponseBody.getDetails();
        if (details == null || details.size() <= 0) {
            //无数据
            logger.info("DetailQueryServiceStragety Details from bank  is null or 0");
            // On an empty page, progress is written only when the bank reports 0; any other value
            // leaves the result's earlier progress as it was, and no details or match map are set.
            int progress = detailResponseBody.getProgress();
            if (progress == 0) {
                transDetailResult.setProgress(0);
            }
            return;
        }
        logger.info("DetailQueryServiceStragety Details from bank size is:" + details.size() + ",will deal these data");
        Set<DynamicObject> newDetailSet = new HashSet(8);
        Set<DynamicObject> updatedetailSet = new HashSet(8);
        // Account and currency are looked up once, from the first detail, and applied to every new
        // record in the page, whatever account number the later details carry; a missing match
        // falls back to id 0 below.
        DynamicObject bankAcct = BusinessDataServiceHelper.loadSingle("bd_accountbanks",
                "id,bankaccountnumber,company,bank,bank.logo,createorg",
                new QFilter[]{new QFilter("bankaccountnumber", "=", details.get(0).getAccNo())});
        DynamicObject currency = BusinessDataServiceHelper.loadSingle("bd_currency",
                "id,number",
                new QFilter[]{new QFilter("number", "=", details.get(0).getCurrency())});

        int size = details.size();
        // Every detail id is collected, but unique sequences only when non-empty, so the second
        // lookup in getLocTransDetail runs only if at least one is present.
        List<String> detailIds = new ArrayList<>(size);
        List<String> uniqueSeqIds = new ArrayList<>(size);
        for (Detail value : details) {
            String detailId = value.getId();
            String uniqueSeq = value.getUniqueSeq();
            detailIds.add(detailId);
            if (EmptyUtil.isNoEmpty(uniqueSeq)) {
                uniqueSeqIds.add(uniqueSeq);
            }
        }

        Map<String, String> detailBankCheckFlagMap = new HashMap<>(8);
        // 批量加载数据
        DynamicObject[] locDetails = getLocTransDetail(detailIds, uniqueSeqIds);
        Set<String> matchBizDetailIds = new HashSet<>(locDetails.length);
        Set<String> matchRuleDetailIds = new HashSet<>(locDetails.length);
        // Running counter that gives each detail in this page its own sortno offset.
        long count = 0L;
        for (int index = 0; index < details.size(); index++) {
            //是否需要关联业务表示，default false
            boolean isNeedMatchBiz = false;
            //是否需要进行匹配规则，default false
            boolean isNeedMatchRule = false;
            //是否为更新，default false
            boolean isUpdate = false;
            Detail detail = details.get(index);
            if (index == 0) {
                logger.info("detail from bank is:" + detail.toString());
            }
            // Either the stored record that matches this detail or a fresh empty one; which of the
            // two it is gets decided below by whether accountbank is empty.
            DynamicObject info = checkAndInitDetail(locDetails, detail.getId(), detail.getUniqueSeq());
            //是否为无业务状态, 无业务为true，有业务或不存在为false
            boolean isNoneBusiness = true;

            // A bill number is generated only when the record has none, using the code rule and
            // the creating org of the bank account. An empty result throws, which aborts the whole
            // page before either save runs.
            String billno = info.getString("billno");
            if (StringUtils.isEmpty(billno)) {
                billno = CodeRuleHelper.generateNumber("bei_transdetail_cas", TmcDataServiceHelper.newDynamicObject("bei_transdetail_cas"), String.valueOf(TmcAccountHelper.getCreateOrgByBankAcct(bankAcct)), null);
                if (StringUtils.isEmpty(billno)) {
                    throw new KDBizException(ResManager.loadKDString("交易明细编号不存在，不允许更新数据，请启用合适的交易明细编码规则。", "TransDetailImportNewOp_14", "tmc-bei-business", new Object[0]));
                }
                info.set("billno", billno);
            }

            // An empty accountbank marks a new record: it gets account, bank, company and currency
            // plus pending-status defaults. Existing records are instead checked for having no
            // business link.
            if (ObjectUtils.isEmpty(info.get("accountbank"))) {
                info.set("accountbank", bankAcct == null ? 0L : bankAcct.getLong("id"));
                info.set("bank", bankAcct == null || bankAcct.getDynamicObject("bank") == null ? 0L : bankAcct.getDynamicObject("bank").getLong("id"));
                info.set("company", TmcAccountHelper.getCreateOrgByBankAcct(bankAcct));
                info.set("currency", currency == null ? 0L : currency.getLong("id"));
                info.set("isdataimport", "0");
                info.set("isdowntobankstate", "0");
                info.set("isreced", "0");
                info.set("receredtype", ReceredtypeEnum.Pending.getValue());
                info.set("datasource", DataSourceEnum.FROMBANK.getValue());
                newDetailSet.add(info);
            } else {
                // 是否为无业务状态
                isUpdate = true;
                isNoneBusiness = TransDetailHelper.noneBusiness(info);
            }
            // New records and stored records without a business link get the key fields (amounts,
            // description, counterparty, bizdate) overwritten. Linked records keep those values
            // but still receive the other fields below.
            boolean newOrNoneBusiness = !isUpdate || isNoneBusiness;
            info.set("bankDetailNo", detail.getBankDetailNo());
            if (StringUtils.isNotEmpty(detail.getCreditAmount())) {
                BigDecimal creditAmount = new BigDecimal(detail.getCreditAmount());
                // On update, a changed amount flags the detail for both business and rule
                // matching. compareTo ignores scale, so a stored 100.00 against a bank "100" gives
                // 0 and raises no flag.
                if (isUpdate
                        && info.getBigDecimal("creditamount").compareTo(creditAmount) != 0) {
                    isNeedMatchBiz = true;
                    isNeedMatchRule = true;
                }
                //无业务或者新增, 则赋值
                if (newOrNoneBusiness) {
                    info.set("creditamount", creditAmount);
                }
            }
            if (StringUtils.isNotEmpty(detail.getDebitAmount())) {
                BigDecimal debitAmount = new BigDecimal(detail.getDebitAmount());
                if (isUpdate && info.getBigDecimal("debitamount").compareTo(debitAmount) != 0) {
                    isNeedMatchBiz = true;
                    isNeedMatchRule = true;
                }
                if (newOrNoneBusiness) {
                    info.set("debitamount", debitAmount);
                }
            }
            //余额始终赋值
            if (StringUtils.isNotEmpty(detail.getBalance())) {
                info.set("transbalance", new BigDecimal(detail.getBalance()));
            }
            String explanation = detail.getExplanation();
            if (explanation != null) {
                explanation = explanation.trim();
                // Trimmed and cut to at most 255 characters, e.g. a 300-character text keeps its
                // first 255; null stays null.
                explanation = explanation.substring(0, Math.min(explanation.length(), 255));
            }
            // SimpleDateFormat is not thread-safe, so new instances are made for each detail
            // instead of being shared.
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            // Current time and date are the defaults when the bank sends no detail date-time.
            Timestamp biztime = DateUtils.getCurrentTime();
            Date bizdate = DateUtils.getCurrentDate();
            try {
                if (StringUtils.isNotEmpty(detail.getDetailDateTime())) {
                    Date time;
                    String detailDateTime = detail.getDetailDateTime();
                    // An 8-character value is read as a date only (time at midnight); any other
                    // length must match yyyyMMddHHmmss. A parse failure here is rethrown and
                    // aborts the page, unlike the transDate parse below, which is only logged.
                    if (detailDateTime.length() == 8) {
                        time = dateFormat.parse(detail.getDetailDateTime());
                        biztime = new Timestamp(time.getTime());
                        bizdate = DateUtils.truncateDate(time);

                    } else {

                        time = dateTimeFormat.parse(detail.getDetailDateTime());
                        biztime = new Timestamp(time.getTime());
                        bizdate = DateUtils.truncateDate(time);
                    }

                }
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
            info.set("biztime", biztime);
            if (!StringUtils.isEmpty(detail.getTransferCharge()))
                info.set("transferCharge", new BigDecimal(detail.getTransferCharge()));

            // On update, a different day, description or counterparty flags rule matching only.
            // The day compared is derived from the detail date-time, while the bizdate written
            // below comes from transDate when one is present.
            if (isUpdate && (!DateUtils.isSameDay(info.getDate("bizdate"), bizdate)
                    || !info.getString("description").equals(explanation)
                    || !info.getString("oppbanknumber").equals(detail.getOppAccNo())
                    || !info.getString("oppunit").equals(detail.getOppAccName())
                    || !info.getString("oppbank").equals(detail.getOppBankName()))) {
                isNeedMatchRule = true;
            }
            //无业务或者新增, 则赋值
            if (newOrNoneBusiness) {
                info.set("description", explanation);
                info.set("oppbanknumber", detail.getOppAccNo());
                info.set("oppunit", detail.getOppAccName());
                info.set("oppbank", detail.getOppBankName());
            }
            // These fields, and the ones set after the date block, are overwritten on every
            // record, including linked ones.
            info.set("frmcod", detail.getFrmCod());
            info.set("modifytime", DateUtils.getCurrentTime());
            info.set("lastmodifytime", DateUtils.getCurrentTime());
            info.set("flowserialno", detail.getFlowSerialNo());
            info.set("sortid", detail.getSortID());
            // bizdate comes from transDate when present, otherwise from the detail date-time or
            // the current date. If transDate fails to parse, the error is only logged and neither
            // transDate nor bizdate is written.
            Date rBizDate;
            try {
                String transDate = detail.getTransDate();
                if (StringUtils.isNotEmpty(transDate)) {
                    Date time;
                    if (transDate.length() == 8) {
                        time = dateFormat.parse(transDate);
                    } else {
                        time = dateTimeFormat.parse(transDate);
                    }
                    info.set("transDate", DateUtils.truncateDate(time));
                    rBizDate = DateUtils.truncateDate(time);
                } else {
                    info.set("transDate", DateUtils.getCurrentDate());
                    rBizDate = bizdate;
                }
                if (newOrNoneBusiness) {
                    info.set("bizdate", rBizDate);
                }
            } catch (ParseException e) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
            info.set("requestserialno", detail.getRequestSerialNo());
            info.set("responseserailno", detail.getResponseSerailNo());
            info.set("kdretflag", detail.getKDRetFlag());
            info.set("agentaccno", detail.getAgentAccNo());
            info.set("agentaccname", detail.getAgentAccName());
            info.set("agentaccbankname", detail.getAgentAccBankName());
            info.set("bustype", detail.getBusType());
            info.set("batchno", detail.getBatchNo());
            info.set("vouhno", detail.getVouhNo());
            info.set("extdata", detail.getExtData());
            info.set("extraaccno", detail.getExtraAccNo());

            // Transaction type is matched case-insensitively and sets at most one of the three
            // flags; unknown types set none.
            if ("autotransup".equalsIgnoreCase(detail.getTransType()))
                info.set("istransup", "1");
            else if ("autotransdown".equalsIgnoreCase(detail.getTransType()))
                info.set("istransdown", "1");
            else if ("bankcharge".equalsIgnoreCase(detail.getTransType()))
                info.set("isbankwithholding", "1");


            // Matching keys are written only on new records, so stored keys never change. An empty
            // unique sequence falls back to the detail id, so later uniqueseq lookups still find
            // the record.
            if (!isUpdate) {
                info.set("detailid", detail.getId());
                //uniqueSeq为空时取明细id
                info.set("uniqueSeq", EmptyUtil.isEmpty(detail.getUniqueSeq()) ? detail.getId() : detail.getUniqueSeq());
            }

            // Every detail gets an entry keyed by its id, even with a null flag; a repeated id
            // keeps the last value. The record field is set only for non-empty flags.
            String bankCheckFlagStr = detail.getPayBankDetailSeqID();
            detailBankCheckFlagMap.put(detail.getId(), bankCheckFlagStr);
            if (StringUtils.isNotEmpty(bankCheckFlagStr)) {
                info.set("bankcheckflag", bankCheckFlagStr);
            }
            //默认置为银行
            info.set("biztype", "1");
            // The receipt number is written only when the record is not yet matched to an
            // electronic receipt and the bank sends one.
            if (!info.getBoolean("ismatchereceipt")) {
                if (detail.getReceiptNo() != null) {
                    info.set("receiptno", detail.getReceiptNo());
                }
            }
            info.set("bizrefno", detail.getBizRefNo());
            // 当前时间戳加本批次序号作为排序号
            long sortNoBase = DateUtils.getCurrentTime().getTime() * 100000L;
            info.set("sortno", sortNoBase + (count++) % 100000L);
            if (isNeedMatchBiz) {
                matchBizDetailIds.add(detail.getId());
            }
            if (isNeedMatchRule) {
                matchRuleDetailIds.add(detail.getId());
            }
            // 更新的需要记录errortype和errormsg标识，如果下载的数据存在和系统数据不一致的情况下，则更新交易明细表
            // 标记errortype=”U“，并修改errormsg=”最近一次下载交易明细，银行返回结果对该笔明细有更新，该笔交易明细已关联业务，关键字段信息不更新“
            if (isUpdate) {
                // Updated records that have a business link and differ in any checked field get
                // errortype "U"; all other updated records have the error cleared, with errormsg
                // set to a single space.
                boolean updateErrorFlag = !isNoneBusiness && (isNeedMatchBiz || isNeedMatchRule);
                if (updateErrorFlag) {
                    info.set("errortype", "U");
                    info.set("errormsg", ResManager.loadKDString("最近一次下载交易明细，银行返回结果对该笔明细有更新，该笔交易明细已关联业务，关键字段信息不更新。", "EBDetailQueryService_1", "tmc-bei-business", new Object[0]));
                } else {
                    info.set("errortype", "");
                    info.set("errormsg", " ");
                }
                updatedetailSet.add(info);
            }
            // Runs after all standard fields are set and before saving, so an extension can adjust
            // the record from extData.
            dealExtData(info, detail.getExtData());
        }
        // operateOption goes with the updated set and newOperateOption with the new set; both
        // carry the bank check flag map when it is non-empty.
        OperateOption operateOption = OperateOption.create();
        OperateOption newOperateOption = OperateOption.create();
        Map<String, Object> matchMap = new HashMap<>(4);
        if (!CollectionUtils.isEmpty(detailBankCheckFlagMap)) {
            //将map转换成json存储
            String detailBankCheckFlagMapJsonStr = SerializationUtils.toJsonString(detailBankCheckFlagMap);
            operateOption.setVariableValue("detailBankCheckFlagMap",
                    detailBankCheckFlagMapJsonStr);
            newOperateOption.setVariableValue("detailBankCheckFlagMap", detailBankCheckFlagMapJsonStr);
            logger.info("detailBankCheckFlagMapJsonStr：{}", detailBankCheckFlagMapJsonStr);
        }
        logger.info("抽离匹配操作后，updatedetailSet 的大小是：{}", updatedetailSet.size());
        // The update option also carries the two id sets as JSON, so the later matching step knows
        // which details changed.
        if (!updatedetailSet.isEmpty()) {
            Set<String> detailBillNoSet = updatedetailSet.stream().map(d -> d.getString("billno")).collect(Collectors.toSet());
            logger.info("add updateSet data：{}", detailBillNoSet);
            // The insert branch has its own option, so this one keeps operationType "update". The
            // save calls themselves are given new empty options.
            operateOption.setVariableValue("operationType", "update");
            operateOption.setVariableValue("fromDownload", Boolean.TRUE.toString());
            operateOption.setVariableValue("matchBizDetailIds", SerializationUtils.toJsonString(matchBizDetailIds));
            operateOption.setVariableValue("matchRuleDetailIds", SerializationUtils.toJsonString(matchRuleDetailIds));
            // Primary keys of the loaded records, used here only for logging.
            List<String> idList = updatedetailSet.stream().map(DataEntityBase::getPkValue).map(String::valueOf).collect(Collectors.toList());


            logger.info("下载交易明细的updatedetailSet的idList为：{}", idList);
            if (idList.size() > 0) {
                //根据updatedetailSet正式的执行插入和更新操作。
                TmcOperateServiceHelper.execOperate("banksave", "bei_transdetail_cas", updatedetailSet.toArray(new DynamicObject[0]), OperateOption.create());
                logger.info("下载交易明细的updatedetailSet的成功插入数据库的集合为：{}", updatedetailSet);
            }

            // Keys for updates are added only when updated records exist, and likewise for the
            // new-record keys below, so a consumer must allow for either pair being absent.
            matchMap.put("updatedetailSet", updatedetailSet);
            matchMap.put("updateOperateOption", operateOption);
            logger.info("抽离匹配操作后，传入的updateOperateOption：{}", operateOption);
        }
        logger.info("抽离匹配操作后，newDetailSet 的大小是：{}", newDetailSet.size());
        if (!newDetailSet.isEmpty()) {
            Set<String> detailBillNoSet = newDetailSet.stream().map(d -> d.getString("billno")).collect(Collectors.toSet());
            logger.info("add new create set：{}", detailBillNoSet);
            newOperateOption.setVariableValue("operationType", "insert");
            newOperateOption.setVariableValue("fromDownload", Boolean.TRUE.toString());
            TmcOperateServiceHelper.execOperate("banksave", "bei_transdetail_cas", newDetailSet.toArray(new DynamicObject[0]), OperateOption.create());
            matchMap.put("newDetailSet", newDetailSet);
            matchMap.put("newOperateOption", newOperateOption);
            logger.info("抽离匹配操作后，传入的newDetailSet：{}", newDetailSet);
            logger.info("抽离匹配操作后，传入的newOperateOption：{}", newOperateOption);
        }
        logger.info("抽离匹配操作后，transDetailResult 中插入的匹配集合：{}", matchMap);
        // These are set only for a non-empty page; the match map holds the saved records together
        // with their options.
        transDetailResult.setMatchMap(matchMap);
        transDetailResult.setDetailIds(detailIds);
        transDetailResult.setDetails(details);
        transDetailResult.setProgress(detailResponseBody.getProgress());
    }

    /**
     * Passes the record and the raw extData to IFillTransDetail extensions through
     * PluginProxy.callReplace; the object returned from the lambda is discarded.
     */
    private void dealExtData(DynamicObject transDetailInfo, String extData) {
        PluginProxy<IFillTransDetail> pluginProxy = PluginProxy.create(IFillTransDetail.class,
                "kd.sdk.tmc.bei.extpoint.transdetail.IFillTransDetail");
        pluginProxy.callReplace(plugin -> {
            plugin.fillExtData(transDetailInfo, extData);
            return new Object();
        });
    }

    /**
     * Runs one query on detailid and, when unique sequences exist, a second on uniqueseq. It then
     * loads full records for all ids found; a record found by both queries adds its id twice.
     */
    private DynamicObject[] getLocTransDetail(List<String> detailIds, List<String> uniqueSeqIds) {
        logger.info("getLocTransDetail is start!");
        List<Long> transDetailIds = new ArrayList<>(detailIds.size() + uniqueSeqIds.size());
        QFilter detailIdQfilter = new QFilter("detailid", "in", detailIds);
        DynamicObjectCollection detailIdRows = QueryServiceHelper.query("bei_transdetail_cas",
                "id",
                new QFilter[]{detailIdQfilter});
        detailIdRows.stream().forEach(row -> transDetailIds.add(row.getLong("id")));

        if (uniqueSeqIds.size() > 0) {
            logger.info("uniqueSeqIds is not null!");
            QFilter uniqueSeqQfilter = new QFilter("uniqueseq", "in", uniqueSeqIds);
            DynamicObjectCollection uniqueSeqRows = QueryServiceHelper.query("bei_transdetail_cas",
                    "id",
                    new QFilter[]{uniqueSeqQfilter});
            uniqueSeqRows.stream().forEach(row -> transDetailIds.add(row.getLong("id")));
        }
        return TmcDataServiceHelper.load(transDetailIds.toArray(), MetadataServiceHelper.getDataEntityType("bei_transdetail_cas"));
    }

    /**
     * Returns the first stored record whose detailid matches, or whose uniqueseq matches when the
     * given sequence is non-empty; otherwise returns a new empty bei_transdetail_cas object.
     */
    private DynamicObject checkAndInitDetail(DynamicObject[] details, String detailId, String uniqueSeq) {
        for (DynamicObject detail : details) {
            boolean sameId = detailId.equals(detail.getString("detailid"));
            boolean sameUniqueSeq = EmptyUtil.isNoEmpty(uniqueSeq) && uniqueSeq.equals(detail.getString("uniqueseq"));
            if (sameId || sameUniqueSeq) {
                return detail;
            }
        }
        return TmcDataServiceHelper.newDynamicObject("bei_transdetail_cas");
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        // The request is built from the same query info that this service updates.
        return new DownTransDetailBuilder(detailQueryInfo);
    }

    public String getEntityName() {
        return "bei_transdetail_cas";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        BankLogInfo bankLogInfo = new BankLogInfo();
        // The log uses entity "bei_transdetail", while records are saved under
        // "bei_transdetail_cas" as getEntityName returns.
        bankLogInfo.setEntityName("bei_transdetail");
        // Bill number falls back from the query's bill number to the bank account number, then to
        // the JSON of the account list.
        String billNo = StringUtils.isNotEmpty(detailQueryInfo.getBillNo()) ? detailQueryInfo.getBillNo() :
                (detailQueryInfo.getBankAcct() != null ? detailQueryInfo.getBankAcct().getString("bankaccountnumber") : JSON.toJSONString(detailQueryInfo.getBankAccts()));
        // The org id comes from the query unless it is null or 0, in which case the current
        // request context org is used.
        Long orgId = (detailQueryInfo.getOrgId() != null && detailQueryInfo.getOrgId().compareTo(0L) != 0) ? detailQueryInfo.getOrgId() : RequestContext.get().getOrgId();
        bankLogInfo.setOrgid(orgId);
        bankLogInfo.setBillNo(billNo);
        // A missing request id is logged as 0.
        bankLogInfo.setRequestId(EmptyUtil.isNoEmpty(detailQueryInfo.getRequestId()) ? detailQueryInfo.getRequestId() : 0L);
        return bankLogInfo;
    }

    @Override
    public TransDetailResult getEBResult() {
        return transDetailResult;
    }

    public Long getBankCateId() {
        // Bank category is taken from the query's single bank account, not from the account looked
        // up in handleResultBody.
        return BankCateHelper.getBankCateId(detailQueryInfo.getBankAcct());
    }
}
