/*
 * Downloads bank account balances in one batch request and stores them as bank balance records. A
 * request is built from the query info, and the bank's JSON reply is parsed into balance entries.
 * Each entry is matched to a bank account and written to that account's record for its currency
 * and date, in one new transaction. Where a previous-day available balance is given and that day
 * has no record, a record for that day is added. The per-account outcome goes into the shared
 * result object, and the company ids collected along the way feed the bank log info.
 */
package kd.tmc.bei.business.ebservice.service.detail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.tmc.bei.extpoint.balance.IFillBankBalance;
import kd.tmc.bei.business.ebservice.request.DownBalanceBuilder;
import kd.tmc.bei.business.opservice.queryinfo.BalanceQueryInfo;
import kd.tmc.bei.business.opservice.result.BalanceResult;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.bei.common.helper.BankCateHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.log.bean.BankLogDetail;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.balance.Balance;

public class BatchBalanceService implements IEBService<BalanceResult> {

    private static final Log logger = LogFactory.getLog(BatchBalanceService.class);

    /**
     * Maps account number to the account's company id; filled only by handleResultBody, and read
     * by getBankLogInfo to pick the log's org.
     */
    private final Map<String, Long> accountMap = new HashMap<>();

    /**
     * Single result object for this instance: the error handlers write its error fields,
     * handleResultBody writes its balance map, and getEBResult returns it.
     */
    private final BalanceResult balanceResult = new BalanceResult();

    private final BalanceQueryInfo queryInfo;


    public BatchBalanceService(BalanceQueryInfo queryInfo) {
        this.queryInfo = queryInfo;
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void beforeRequest() {

    }

    @Override
    public void rollback(String errMsg, Exception e) {
        this.balanceResult.setErrMsg(errMsg);
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        this.balanceResult.setErrCode(new ErrorCode("batchBalance", errMsg));
        this.balanceResult.setErrMsg(errMsg);
    }

    @Override
    public void handleResultBody(String resultBody) {
        JSONObject response = JSON.parseObject(resultBody);
        JSONArray balancesJSONArray = (JSONArray) response.get("balances");
        List<Balance> balances = balancesJSONArray.toJavaList(Balance.class);
        // Per account number, holds either the bank's error text (a String) or the saved balance
        // record, so callers must check the value's type.
        Map<String, Object> balanceMap = new HashMap<>();
        // Links each record id back to the bank entry it came from, so the second pass can read
        // that entry's previous-day balance.
        Map<Long, Balance> balanceByRowId = new HashMap<>(balances.size());
        List<DynamicObject> balanceList = new ArrayList<>(balances.size());
        try (TXHandle tx = TX.requiresNew()) {
            try {
                for (Balance balance : balances) {
                    String acctNo =  balance.getAccNo();
                    DynamicObject bankAcct = getBankAcctByNo(acctNo);
                    if (bankAcct == null) {
                        // An unmatched account aborts the whole batch, not just this entry.
                        throw new TmcBizException(TmcErrorCode.COMMON, new String[]{String.format(ResManager.loadKDString("银行返回的银行账号：%s，在“资金云>账户管理”中不存在。", "BalanceQueryServiceStragety_0", "tmc-bei-business"), acctNo)});
                    }
                    // 银行返回了错误信息时，记录错误信息并跳过该账户
                    if (StringUtils.isNotEmpty(balance.getError())) {
                        balanceMap.put(acctNo, balance.getError());
                        continue;
                    }
                    // Recorded only for accounts without a bank error, so getBankLogInfo finds a
                    // company only for those.
                    accountMap.put(acctNo, bankAcct.getDynamicObject("company").getLong("id"));
                    // 当前余额
                    String currentBalance = balance.getCurrentBalance();
                    // 可用余额
                    String availableBalance = balance.getAvailableBalance();
                    // 上日可用余额
                    String lastDayAvailableBalance = balance.getLastDayAvailableBalance();
                    // 冻结余额
                    String freezeBalance = balance.getFreezeBalance();
                    String balanceString = SerializationUtils.toJsonString(balance);
                    // 账户数量大于1，上日可用余额从对应的账户的balance中获取
                    if (balances.size() >= 2) {
                        // Takes the first entry with the same account and date, so where the bank
                        // repeats an account and date, the first entry's previous-day balance is
                        // used for all of them.
                        Balance sameDayBalance = balances.stream().filter(t -> t.getAccNo().equals(acctNo) && Objects.equals(t.getBalanceDateTime(), balance.getBalanceDateTime())).findFirst().orElse(null);
                        if (sameDayBalance != null) {
                            lastDayAvailableBalance = sameDayBalance.getLastDayAvailableBalance();
                        }
                    }
                    // 日期：yyyy-MM-dd
                    String balanceDate = balance.getBalanceDateTime();
                    Date bizdate = DateUtils.stringToDate(balanceDate, "yyyy-MM-dd");

                    logger.info("余额批量查询响应：账户(" + acctNo + ");当前余额(" + currentBalance + ");可用余额(" + availableBalance + ");上日余额(" + lastDayAvailableBalance + ")");
                    QFilter[] filter = new QFilter[]{
                            new QFilter("currency", 	"=", queryInfo.getCurrency().getPkValue()),
                            new QFilter("accountbank", "=", bankAcct.getLong("id")),
                            new QFilter("bizdate", 	"=", bizdate),
                    };

                    // Finds the existing record by currency, account and date with only the id
                    // loaded, then reloads it in full, so a second query for the same day updates
                    // that record instead of adding one.
                    DynamicObject bankBalance = TmcDataServiceHelper.loadSingle("bei_bankbalance", "id", filter);
                    if (bankBalance != null) {
                        bankBalance = TmcDataServiceHelper.loadSingle(bankBalance.getPkValue(), "bei_bankbalance");
                    }
                    logger.info("BalanceQueryServiceStragety afterQuery bankBalance :" + bankBalance);
                    if (bankBalance == null) {
                        // A new record takes its bank and company from the account and gets a
                        // fresh global id, which balanceByRowId relies on.
                        bankBalance = TmcDataServiceHelper.newDynamicObject("bei_bankbalance");
                        bankBalance.set("currency", queryInfo.getCurrency().getPkValue());
                        bankBalance.set("accountbank", bankAcct);
                        bankBalance.set("bank", bankAcct.getDynamicObject("bank"));
                        bankBalance.set("company",bankAcct.getDynamicObject("company"));
                        bankBalance.set("id",DBServiceHelper.genGlobalLongId());
                    }
                    bankBalance.set("datasource", DataSourceEnum.FROMBANK.getValue());
                    logger.info("数据来源=============="+DataSourceEnum.FROMBANK.getValue());
                    // Each amount is written only when the bank sent a value, so an empty field
                    // keeps the stored amount. A value that BigDecimal cannot parse throws and
                    // rolls back the batch.
                    if(StringUtils.isNotEmpty(currentBalance)){
                        bankBalance.set("amount", new BigDecimal(currentBalance));
                    }
                    if(StringUtils.isNotEmpty(availableBalance) ){
                        bankBalance.set("valibalance", new BigDecimal(availableBalance));
                    }
                    if(StringUtils.isNotEmpty(lastDayAvailableBalance)){
                        bankBalance.set("lstbalance", new BigDecimal(lastDayAvailableBalance));
                    }
                    if(StringUtils.isNotEmpty(freezeBalance)){
                        bankBalance.set("freezebalance", new BigDecimal(freezeBalance));
                    }
                    // Extension plugins may change the record here, given the raw entry as JSON.
                    // Date, modify time, rate, logo and extra account number are set after this
                    // call and override any plugin change to them.
                    dealExtData(bankBalance, balanceString);
                    bankBalance.set("bizdate", bizdate);
                    bankBalance.set("modifytime", DateUtils.getCurrentTime());
                    bankBalance.set("exchangerate", Constants.ZERO);
                    bankBalance.set("logo", bankAcct.get("bank.logo"));
                    bankBalance.set("extraaccno", balance.getExtraAccNo());
                    balanceList.add(bankBalance);
                    balanceMap.put(acctNo, bankBalance);
                    balanceByRowId.put(bankBalance.getLong("id"), balance);
                }
                // Second pass, run only after the day's records are saved: it backfills a
                // previous-day record where the bank gave a usable previous-day balance.
                if (balanceList.size() > 0) {
                    SaveServiceHelper.save(balanceList.toArray(new DynamicObject[0]));
                    // 更新上日可用余额
                    List<Long> lstbalIdList = new ArrayList<>();
                    List<DynamicObject> lstbalanceList = new ArrayList<>();
                    for (DynamicObject balance : balanceList) {
                        Long id = balance.getLong("id");
                        String lstBalance = balanceByRowId.get(id).getLastDayAvailableBalance();
                        // Values such as "1200.50" or "-3" pass the pattern, while "1,200.50" or
                        // "abc" fail. Like blank values, failing ones become null, and no backfill
                        // happens for them.
                        if ((StringUtils.isNotEmpty(lstBalance) && !lstBalance.trim().matches("-?[0-9]+\\.?[0-9]*")) ||
                                StringUtils.isBlank(lstBalance)) {
                            // 上日可用余额不为数字类型，转为空
                            lstBalance = null;
                        }
                        // 上日可用余额
                        Object lstBalanceParam = lstBalance == null ? null : new BigDecimal(lstBalance);
                        if (StringUtils.isNotEmpty(lstBalance)) {
                            // 上日不存在余额记录时，按上日可用余额补一条上日余额
                            Date bizDate = DateUtils.getLastDay(balance.getDate("bizdate"), 1);
                            Long bankAcctId = balance.getDynamicObject("accountbank").getLong("id");
                            QFilter[] filter = new QFilter[]{
                                    new QFilter("accountbank", "=", bankAcctId)
                                    , new QFilter("currency", "=", queryInfo.getCurrency().getPkValue())
                                    , new QFilter("bizdate", "=", bizDate)
                            };
                            DynamicObject lastBalance = TmcDataServiceHelper.loadSingle("bei_bankbalance", "bizdate, modifytime", filter);
                            // An existing day D-1 record is left untouched.
                            if (EmptyUtil.isEmpty(lastBalance)) {
                                // 新增上日余额记录
                                lastBalance = TmcDataServiceHelper.clone(balance);
                                lastBalance.set("id", DBServiceHelper.genGlobalLongId());
                                lastBalance.set("amount", lstBalanceParam);
                                lastBalance.set("valibalance", lstBalanceParam);
                                lastBalance.set("lstbalance", null);
                                lastBalance.set("bizdate", bizDate);
                                lstbalanceList.add(lastBalance);
                                lstbalIdList.add(lastBalance.getLong("id"));
                            }
                        }
                    }
                    if (lstbalanceList.size() > 0) {
                        SaveServiceHelper.save(lstbalanceList.toArray(new DynamicObject[0]));
                    }

                    // 清空新增上日余额记录的上日余额
                    if (lstbalIdList.size() > 0) {
                        // The ids are generated long values, so the IN list holds only numbers. It
                        // runs after the save so the rows exist, and leaves the previous-day
                        // column empty for each backfilled record.
                        String sSQL = "Update T_Bei_BankBalance Set flstbalance = null Where Fid in (" + TmcBusinessBaseHelper.idListToString(lstbalIdList) + ")";
                        TmcDataServiceHelper.execute(DBRouteConst.TMC, sSQL, null);
                    }
                }
            } catch (Exception e) {
                // Marks the whole new transaction, covering both saves and the update, for
                // rollback before the exception goes on to the caller.
                tx.markRollback();
                throw e;
            }
        }
        // Reached only when the transaction closed without an exception.
        balanceResult.setBalanceMap(balanceMap);
    }

    private void dealExtData(DynamicObject bankBalance, String balanceString) {
        // Calls every registered IFillBankBalance implementation in turn. The returned object is
        // only a placeholder that callReplace requires.
        PluginProxy<IFillBankBalance> pluginProxy = PluginProxy.create(IFillBankBalance.class, "kd.sdk.tmc.bei.extpoint.balance.IFillBankBalance");
        pluginProxy.callReplace(fillBankBalance -> {
            fillBankBalance.fillExtBankBalance(bankBalance, balanceString);
            return new Object();
        });
    }

    private DynamicObject getBankAcctByNo(String acctNo) {
        // Matches on the bank account number alone, so it returns null for an unknown number; the
        // fields loaded cover what the callers read: company, bank and bank logo.
        QFilter filter = new QFilter("bankaccountnumber", "=", acctNo);
        return TmcDataServiceHelper.loadSingle("bd_accountbanks", "id,company,bank,bank.logo,createorg", new QFilter[]{filter});
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        return new DownBalanceBuilder(queryInfo);
    }

    public String getEntityName() {
        return "bei_bankbalance";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        // The bill number is, in order of preference, the query's bill number, else the selected
        // account's number, else the JSON text of the account list.
        BankLogInfo bankLogInfo = new BankLogInfo();
        bankLogInfo.setEntityName(getEntityName());
        String billNo = StringUtils.isNotEmpty(queryInfo.getBillNo()) ?
                queryInfo.getBillNo() : queryInfo.getBankAcct() != null ?
                queryInfo.getBankAcct().getString("number") : JSON.toJSONString(queryInfo.getBankAccts());
        // Uses the company stored during handleResultBody. Otherwise it looks the bill number up
        // as an account number, and falls back to the current request's org when that finds
        // nothing, as it will for a bill number or a JSON list.
        Long orgId = accountMap.get(billNo);
        if (EmptyUtil.isEmpty(orgId)) {
            DynamicObject bankAcct = getBankAcctByNo(billNo);
            orgId = EmptyUtil.isNoEmpty(bankAcct) ? bankAcct.getDynamicObject("company").getLong("id") : RequestContext.get().getOrgId();
        }
        bankLogInfo.setOrgid(orgId);
        bankLogInfo.setBillNo(billNo);
        List<String> bankAccts = queryInfo.getBankAccts();

        logger.info("setLogDetailList is start orgId is that:" + orgId + ",billNo is:" + billNo);
        logger.info("bankAccts is start :" + SerializationUtils.toJsonString(bankAccts));

        // One log detail per requested account number, all under the same org.
        List<BankLogDetail> detailList = new ArrayList<>(bankAccts.size());

        for (String bankAcctNo : bankAccts) {
            BankLogDetail bankDetail = new BankLogDetail();
            bankDetail.setBillType("bei_bankbalance");
            bankDetail.setBillOrgId(orgId);
            bankDetail.setBillNumber(bankAcctNo);
            detailList.add(bankDetail);
        }
        bankLogInfo.setLogDetailList(detailList);
        // A missing request id is logged as 0.
        bankLogInfo.setRequestId(EmptyUtil.isNoEmpty(queryInfo.getRequestId()) ? queryInfo.getRequestId() : 0L);
        return bankLogInfo;
    }

    @Override
    public BalanceResult getEBResult() {
        return balanceResult;
    }

    public Long getBankCateId() {
        // Based only on the single selected account, not the batch account list.
        return BankCateHelper.getBankCateId(queryInfo.getBankAcct());
    }
}
