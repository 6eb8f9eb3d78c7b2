/*
 * Looks up bank balances for a set of bank accounts and returns one failure entry for each account
 * whose lookup went wrong. Accounts are grouped by currency and bank interface, and each group is
 * split into batches whose size comes from the service configuration. Each batch is sent to the
 * bank service as one call. When the end date is today or later, the current day is queried on its
 * own first and the earlier days second. Failures build up in the instance's result list, which is
 * never cleared, so each instance suits one call of queryBatchBalance.
 */
package kd.tmc.bei.business.ebservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.opservice.param.BalanceQueryParam;
import kd.tmc.bei.business.opservice.queryinfo.BalanceQueryInfo;
import kd.tmc.bei.business.opservice.result.BalanceResult;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 获取账户余额时按币别、银行版本归集银行账户，再根据批量下载账号数（bei_serviceconfig）批量调用余额查询接口
 */

public class EBBalanceQueryService {


    private static final Log logger = LogFactory.getLog(EBBalanceQueryService.class);


    /**
     * Holds only failure entries. A successful balance adds nothing here, so an empty list means
     * every queried account succeeded.
     */
    private List<BalanceResult> results = new ArrayList<>();

    /**
     * Supplies the account ids, the optional currency and the date range.
     */
    private BalanceQueryParam balanceQueryParam;


    public EBBalanceQueryService(BalanceQueryParam balanceQueryParam) {
        this.balanceQueryParam = balanceQueryParam;
    }

    /**
     * Builds the lookup maps and the currency and interface groups in one pass over the loaded
     * accounts, then runs one or two query rounds over the same groups and returns the failures
     * they collected.
     */
    public List<BalanceResult> queryBatchBalance() {

        DynamicObject[] accountBanks = BusinessDataServiceHelper.load(balanceQueryParam.getIdList().toArray(),
                MetadataServiceHelper.getDataEntityType("bd_accountbanks"));

        int size = accountBanks.length;
        Map<String, DynamicObject> accountBankMap = new HashMap<>(size);
        //根据查询条件：币别，币别：(为空不限，有值即该币别下的所有账号)
        Map<String, String> number_BankId = new HashMap<>(size);
        Map<String, String> bankId_Number = new HashMap<>(size);
        // Each key is a small map of currency and bank interface. Maps compare by content, so
        // accounts with equal currency and interface values land in the same id set.
        Map<Map<String, Object>, Set<String>> bankInterface_AcctIds = new HashMap<>();
        //数据整理，按照银行版本、币别进行分组，每组后的结果为多个银行账号id组成的集合
        for (DynamicObject accountBank : accountBanks) {
            String accountBankId = accountBank.getString("id");
            String accountBankNumber = accountBank.getString("bankaccountnumber");
            String bankinterface = accountBank.getString("bankinterface");

            accountBankMap.put(accountBankId, accountBank);
            number_BankId.put(accountBankNumber, accountBankId);
            bankId_Number.put(accountBankId, accountBankNumber);
            DynamicObjectCollection currencys = new DynamicObjectCollection();
            // With no currency in the parameter, each account is grouped under every currency in
            // its currency entries. Otherwise it is grouped under the requested currency only.
            if (balanceQueryParam.getCurr() == null) {
                for (DynamicObject currency : accountBank.getDynamicObjectCollection("currency")) {
                    currencys.add(currency.getDynamicObject("fbasedataid"));
                }
            } else {
                currencys.add(balanceQueryParam.getCurr());
            }

            for (DynamicObject currency : currencys) {
                HashMap<String, Object> mapForCurrAndBankInterFace = new HashMap<>();
                mapForCurrAndBankInterFace.put("currency", currency);
                mapForCurrAndBankInterFace.put("bankinterface", bankinterface);
                // The first account for a key creates the set, and later accounts join it. A set
                // keeps an account from appearing twice in one group.
                if (CollectionUtils.isEmpty(bankInterface_AcctIds.get(mapForCurrAndBankInterFace))) {
                    Set<String> bankAccIds = new HashSet<>();
                    bankAccIds.add(accountBankId);
                    bankInterface_AcctIds.put(mapForCurrAndBankInterFace, bankAccIds);
                } else {
                    Set<String> bankIdSet = bankInterface_AcctIds.get(mapForCurrAndBankInterFace);
                    bankIdSet.add(accountBankId);
                }
            }
        }

        //读取批量下载设置里的单次批量下载账号数
        //如果查出来的单次下载账号数为0,改为1，每次下载1条
        int batchDownAcctCount = 1;
        // Only the first configuration row is read. With no rows, the batch size stays 1.
        DynamicObjectCollection serviceConfigs = QueryServiceHelper.query("bei_serviceconfig", "id,batchdownstrategy,batchdownaccountsnum", null);
        if (serviceConfigs.size() > 0) {
            batchDownAcctCount = serviceConfigs.get(0).getInt("batchdownaccountsnum");
            if (0 == batchDownAcctCount) {
                batchDownAcctCount = 1;
            }
        }

        //结束日期不早于当天时，先查当天数据，再查之前的历史数据；否则只查历史数据
        BalanceQueryInfo balanceQueryInfoCurr = new BalanceQueryInfo(balanceQueryParam);
        Date beginDate = balanceQueryInfoCurr.getBalanceQueryParam().getBeginDate();
        Date endDate = balanceQueryInfoCurr.getBalanceQueryParam().getEndDate();
        // Example: with a range of five days ago to today, the first round asks for today to
        // today, and the second asks for five days ago to yesterday. If the range is only today,
        // yesterday falls before the begin date and the second round is skipped.
        if (endDate.compareTo(DateUtils.getCurrentDate()) >= 0) {
            //先查当天数据
            logger.info("is start to get curr data ");
            // This overwrites the begin date on the query info's parameter. The original value is
            // kept in the local beginDate and restored for the history round.
            balanceQueryInfoCurr.getBalanceQueryParam().setBeginDate(endDate);
            getBalanceData(accountBankMap, bankInterface_AcctIds, number_BankId, bankId_Number, balanceQueryInfoCurr, batchDownAcctCount);
            //查当天之前的数据
            logger.info("start to get history data after get curr ");
            Date endBeforeDay = DateUtils.getLastDay(endDate, 1);
            if (endBeforeDay.compareTo(beginDate) >= 0) {
                balanceQueryInfoCurr.getBalanceQueryParam().setEndDate(endBeforeDay);
                balanceQueryInfoCurr.getBalanceQueryParam().setBeginDate(beginDate);
                getBalanceData(accountBankMap, bankInterface_AcctIds, number_BankId, bankId_Number, balanceQueryInfoCurr, batchDownAcctCount);
            }
            logger.info("end to get history data after get curr ");
        } else {
            //只查询历史数据
            logger.info("start to get history data");
            // An end date before today needs only one round over the whole range.
            getBalanceData(accountBankMap, bankInterface_AcctIds, number_BankId, bankId_Number, balanceQueryInfoCurr, batchDownAcctCount);
            logger.info("end to get history data ");
        }
        // Holds the failures from both rounds together.
        return results;
    }

    /**
     * 获取余额数据
     *
     * @param accountBankMap
     * @param bankInterface_AcctIds
     * @param number_BankId
     * @param bankId_Number
     * @param balanceQueryInfo
     * @param batchDownAcctCount
     */
    private void getBalanceData(Map<String, DynamicObject> accountBankMap, Map<Map<String, Object>,
            Set<String>> bankInterface_AcctIds, Map<String, String> number_BankId,
                                Map<String, String> bankId_Number, BalanceQueryInfo balanceQueryInfo, Integer batchDownAcctCount) {

        // Every group is split into batches of batchDownAcctCount accounts, and each batch is one
        // bank call. Failures of the whole batch, or of single accounts, become entries in
        // results.
        logger.info("bankInterfaceAccounMap is that:" + SerializationUtils.toJsonString(bankInterface_AcctIds));
        for (Map.Entry<Map<String, Object>, Set<String>> group : bankInterface_AcctIds.entrySet()) {
            //每个分组下的银行账号集合
            Set<String> bankIds = group.getValue();
            //需要在返回结果集处理时用到
            Map<String, Object> keyMap = group.getKey();

            // The set is copied into a list so it can be cut into index ranges.
            List<String> bankAccts = new ArrayList<>(bankIds);
            // 按单次批量下载账号数将银行账号分批
            int bankSize = bankIds.size();
            // Example: 5 accounts with a batch size of 2 give the ranges 0 to 2, 2 to 4 and 4 to
            // 5. The last batch is cut short at bankSize by the check below.
            for (int i = 0; i < bankSize; i += batchDownAcctCount) {
                List<String> subList;
                if (i + batchDownAcctCount >= bankSize) {
                    subList = bankAccts.subList(i, bankSize);
                } else {
                    subList = bankAccts.subList(i, i + batchDownAcctCount);
                }

                List<String> bankNumList = new ArrayList<>(10);
                List<String> swCodeList = new ArrayList<>(10);
                // The account numbers and SWIFT codes line up by index. An account with no bank
                // gets an empty SWIFT code so the two lists stay the same length.
                for (String bankId : subList) {
                    //保存的是银行账号
                    bankNumList.add(bankId_Number.get(bankId));
                    DynamicObject account = accountBankMap.get(bankId);
                    DynamicObject bank = account.getDynamicObject("bank");
                    String swCode = "";
                    if (bank != null) {
                        swCode = bank.getString("swift_code");
                    }
                    swCodeList.add(swCode);
                }
                // One query info object serves every batch and group. Each batch overwrites
                // accounts, codes, account, currency, version and org, so no value from an earlier
                // batch carries over.
                balanceQueryInfo.setBankAccts(bankNumList);
                balanceQueryInfo.setSwiftCode(swCodeList);
                //以本批第一个账户作为查询账户，币别取分组的币别
                DynamicObject firstAccountBank = accountBankMap.get(subList.get(0));
                DynamicObject currency = (DynamicObject) keyMap.get("currency");
                balanceQueryInfo.setBankAcct(firstAccountBank);
                balanceQueryInfo.setCurrency(currency);
                balanceQueryInfo.setBankVersion(keyMap.get("bankinterface").toString());
                balanceQueryInfo.setOrgId(firstAccountBank.getDynamicObject("openorg").getLong("id"));
                String keyMapJson = SerializationUtils.toJsonString(keyMap);
                logger.info("the " + i + "time keyMap is:" + keyMapJson + " is start!");
                logger.info("the " + i + "time param is:" + SerializationUtils.toJsonString(balanceQueryInfo));
                BalanceResult balanceResult = null;
                String errorMsg = "";
                try {
                    // An exception is caught and its message is used as the batch error, so one
                    // failing call does not stop the other batches or groups.
                    balanceResult = EBServiceFacadeFactory.getBankService().queryBatchBalance(balanceQueryInfo);
                    errorMsg = balanceResult.getErrMsg();
                } catch (Exception e) {
                    logger.error("queryBatchBalance Exception:", e);
                    errorMsg = e.getMessage();
                } finally {
                    logger.info("the " + i + "time keyMap is:" + keyMapJson + " is end!");
                }

                // A batch-level error message marks every account in the batch as failed, each
                // with the same message.
                if (StringUtils.isNotEmpty(errorMsg)) {
                    logger.info("queryBatchBalance errorMsg:{}", errorMsg);
                    for (String bankId : subList) {
                        String bankNumber = bankId_Number.get(bankId);
                        errorsInfo(bankNumber, currency, number_BankId, errorMsg);
                    }

                } else if (balanceResult != null) {
                    // The balance map is keyed by account number. A String value is read as that
                    // account's error message, and any other value counts as success and is not
                    // recorded.
                    Map<String, Object> balanceResultMap = balanceResult.getBalanceMap();
                    if (balanceResultMap != null) {
                        for (Map.Entry<String, Object> balanceEntry : balanceResultMap.entrySet()) {
                            if (balanceResultMap.get(balanceEntry.getKey()) instanceof String) {
                                errorsInfo(balanceEntry.getKey(), currency, number_BankId, balanceResultMap.get(balanceEntry.getKey()).toString());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 保存错误信息
     *
     * @param bankNumber
     * @param currency
     * @param bankIdByNumber
     * @param errMsg
     */
    private void errorsInfo(String bankNumber, DynamicObject currency, Map<String, String> bankIdByNumber, String errMsg) {
        // Fills the download-failure template with the account number, the currency number and the
        // message. The account number must be one of the loaded accounts, because its id is looked
        // up and parsed as a Long to become the bill id.
        String message = String.format(new BeiBizResource().getTipsDownloadFail(), bankNumber, currency.getString("number"), errMsg);
        BalanceResult result = new BalanceResult();
        result.setErrMsg(message);
        result.setBillId(Long.valueOf(bankIdByNumber.get(bankNumber)));
        results.add(result);
    }

}
