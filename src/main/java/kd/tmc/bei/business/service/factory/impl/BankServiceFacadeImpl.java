/*
 * Reads bank balances from bei_bankbalance records and tests the bank connection. The
 * single-account lookups take the row with the latest bizdate for one account and currency. The
 * batch lookup uses DataSet grouping and a join to keep, for each organization, account and
 * currency, the rows at the latest date on or before the query date. It then sums those rows into
 * a map.
 */
package kd.tmc.bei.business.service.factory.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.service.factory.IBankServiceFacade;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.errorcode.BeErrorCode;
import kd.tmc.fbp.service.ebservice.exception.EBBizException;
import kd.tmc.fbp.service.ebservice.service.TestConnectService;

public class BankServiceFacadeImpl implements IBankServiceFacade {

    private static final Log logger = LogFactory.getLog(BankServiceFacadeImpl.class);

    @Override
    public BigDecimal getCurBalance(Long bankAcctId, Long currencyId) {
        BigDecimal balance = null;
        // A top-1 query sorted by bizdate descending returns the newest record. When no record
        // exists, the method returns null rather than zero.
        QFilter[] filter = {new QFilter("accountbank.id", QCP.equals, bankAcctId), new QFilter("currency.id", QCP.equals, currencyId)};
        DynamicObjectCollection bankBalance = QueryServiceHelper.query("bei_bankbalance", "id, amount", filter, "bizdate desc", 1);
        if (!EmptyUtil.isEmpty(bankBalance)) {
            balance = bankBalance.get(0).getBigDecimal("amount");
        }
        return balance;
    }

    @Override
    public BigDecimal getValidBalance(Long bankAcctId, Long currencyId) {
        BigDecimal balance = null;
        QFilter[] filter = {new QFilter("accountbank.id", QCP.equals, bankAcctId), new QFilter("currency.id", QCP.equals, currencyId)};
        // Same newest-record lookup as getCurBalance, but it reads valibalance. Returns null when
        // no record exists.
        DynamicObjectCollection bankBalance = QueryServiceHelper.query("bei_bankbalance", "id, valibalance ", filter, "bizdate desc", 1);
        if (!EmptyUtil.isEmpty(bankBalance)) {
            balance = bankBalance.get(0).getBigDecimal("valibalance");
        }
        return balance;
    }

    @Override
    public Map<String, Object> testConnect() {
        try {
            return TestConnectService.testConnect();
        } catch (Exception e) {
            // The failure is logged with its stack trace at info level. It is rethrown as a
            // connection error that carries the original message.
            logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new EBBizException(new BeErrorCode().CONNECT_ERR(), new String[]{e.getMessage()});
        }
    }

    private DataSet dsGroupBy(DataSet ds) {
        // Reduces the rows to one per organization, account and currency, holding the latest
        // bizdate. getBalanceBatch uses the result as its join target.
        return ds.groupBy(new String[]{"orgid", "accoutid", "cuid"}).max("bizdate").finish();
    }

    /**
     * 批量获取银行账户截至查询日期的余额
     *
     * @param orgIdList     组织ID
     * @param bankAcctId    银行账户ID
     * @param queryDate     查询日期
     * @return              余额，键为 组织-账户-币别
     */
    @Override
    public Map<String, BigDecimal> getBalanceBatch(List<Long> orgIdList, List<Long> bankAcctId, Date queryDate) {
        Map<String, BigDecimal> balanceMap = new HashMap<>();
        // The upper bound comes from DateUtils.getDataFormat(queryDate, false). The bizdate filter
        // excludes any row dated after it.
        Date queryDateEnd = DateUtils.getDataFormat(queryDate, false);
        //查询截至查询日期的银行余额，再取每个账户币别最新日期的记录
        QFilter[] filter = {new QFilter("company.id", QCP.in, orgIdList),
                new QFilter("accountbank.id", QCP.in, bankAcctId),
                new QFilter("bizdate", "<=", queryDateEnd)};
        try (DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(BankServiceFacadeImpl.class.getName()+".getCurBalance",
                "bei_bankbalance", "company as orgid,accountbank as accoutid,currency as cuid,amount as factamt,bizdate", filter, null)) {
            // copy() gives the grouping its own dataset, so balanceRawDataSet can still be joined.
            // The join on all four columns keeps only the rows at each key's latest date.
            DataSet balanceRawDataSetTemp = dsGroupBy(balanceRawDataSet.copy());
            DataSet ds = balanceRawDataSet.join(balanceRawDataSetTemp).on("orgid", "orgid").on("accoutid", "accoutid").on("cuid", "cuid").on("bizdate", "bizdate")
                    .select("orgid,accoutid,cuid,factamt".split(",")).finish();
            // Grouping that includes factamt, followed by distinct, collapses rows with equal
            // amounts, and the loop adds up whatever rows remain for each key. For example,
            // records of 100 on day 1 and of 50 and 30 on day 3 give 80. Two records of 50 on day
            // 3 give 50.
            try (DataSet finalJournalDataSet = ds.groupBy(new String[]{"orgid", "accoutid", "cuid", "factamt"}).finish().distinct()) {
                Iterator<Row> iterator = finalJournalDataSet.iterator();
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    // The key has the form orgid-accoutid-cuid, for example 1-2-3. When no rows
                    // match, the map stays empty.
                    String key = row.getString("orgid") + '-' + row.getString("accoutid") + '-' + row.getString("cuid");
                    BigDecimal balance = row.getBigDecimal("factamt");
                    BigDecimal total = balanceMap.get(key);
                    if (total != null) {
                        balance = total.add(balance);
                    }
                    balanceMap.put(key, balance);
                }
            }
        }
        return balanceMap;
    }
}
