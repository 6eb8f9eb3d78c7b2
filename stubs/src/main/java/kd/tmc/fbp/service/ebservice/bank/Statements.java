package kd.tmc.fbp.service.ebservice.bank;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Bank gateway stand-in: what the stand-in bank reports of its accounts: the transactions of an
 * account and currency over days (detail, paged; withdrawn ones are no longer reported; an account
 * it does not hold is refused; one whose details it is still fetching answers progress 0 and no
 * details) and the balances of accounts at the end of each day asked (batchBalance), worked back
 * from the current balance and the transactions booked since.
 */
public final class Statements {
    private Statements() {
    }

    /** Body: startDate, endDate (yyyyMMdd), pageNum (from 1), pageSize; an account not held in that currency is refused. */
    public static JSONObject detail(JSONObject request) {
        JSONObject header = request.getJSONObject("header");
        JSONObject body = request.getJSONObject("body");
        DynamicObject account = BankLedger.account(header.getString("accNo"));
        if (account == null || !account.getString("currency").equals(header.getString("currency"))) {
            throw new IllegalArgumentException("账号" + header.getString("accNo") + "币别" + header.getString("currency") + "在银行不存在。");
        }
        List<DynamicObject> all = transactions(header.getString("accNo"), day(body.getString("startDate")),
                nextDay(day(body.getString("endDate"))));
        all.removeIf(t -> !t.getString("currency").equals(header.getString("currency")) || t.getBoolean("withdrawn"));
        if (account.getBoolean("fetching")) {
            // the gateway has not yet fetched the account's details from the bank: progress 0, no details
            all.clear();
        }
        int pageSize = Math.max(1, body.getIntValue("pageSize"));
        int from = Math.max(0, body.getIntValue("pageNum") - 1) * pageSize;
        JSONArray details = new JSONArray();
        for (DynamicObject t : all.subList(Math.min(from, all.size()), Math.min(from + pageSize, all.size()))) {
            boolean debit = "D".equals(t.getString("direction"));
            JSONObject detail = new JSONObject();
            String seq = t.getString("uniqueseq").isEmpty() ? "T" + t.getPkValue() : t.getString("uniqueseq");
            detail.put("id", seq);
            detail.put("uniqueSeq", seq);
            detail.put("bankDetailNo", seq);
            detail.put("accNo", t.getString("accno"));
            detail.put("currency", t.getString("currency"));
            detail.put("debitAmount", debit ? amount(t.getBigDecimal("amount")) : "0.00");
            detail.put("creditAmount", debit ? "0.00" : amount(t.getBigDecimal("amount")));
            detail.put("balance", amount(t.getBigDecimal("balance")));
            detail.put("explanation", t.getString("remark"));
            detail.put("detailDateTime", new SimpleDateFormat("yyyyMMddHHmmss").format(t.getDate("transtime")));
            detail.put("transDate", new SimpleDateFormat("yyyyMMdd").format(t.getDate("transtime")));
            detail.put("oppAccNo", t.getString("oppaccno"));
            detail.put("oppAccName", t.getString("oppname"));
            detail.put("oppBankName", t.getString("oppbankname"));
            detail.put("payBankDetailSeqID", t.getString("bankdetailseqid"));
            detail.put("receiptNo", "R" + seq);
            details.add(detail);
        }
        JSONObject answer = new JSONObject();
        answer.put("details", details);
        answer.put("totalCount", all.size());
        answer.put("lastPage", from + pageSize >= all.size());
        answer.put("progress", account.getBoolean("fetching") ? 0 : 100);
        return answer;
    }

    /**
     * Header currency; body: accNos, startDate, endDate (yyyyMMdd); one balance per account and day, up to
     * today; an error entry for an account the bank does not hold in that currency.
     */
    public static JSONObject batchBalance(JSONObject request) {
        JSONObject body = request.getJSONObject("body");
        String currency = request.getJSONObject("header").getString("currency");
        Date today = day(new SimpleDateFormat("yyyyMMdd").format(new Date()));
        Date end = day(body.getString("endDate"));
        JSONArray balances = new JSONArray();
        for (Object accNo : body.getJSONArray("accNos")) {
            DynamicObject account = BankLedger.account((String) accNo);
            if (account == null || !account.getString("currency").equals(currency)) {
                JSONObject error = new JSONObject();
                error.put("accNo", accNo);
                error.put("error", "账号" + accNo + "币别" + currency + "在银行不存在。");
                balances.add(error);
                continue;
            }
            BigDecimal frozen = account.getBigDecimal("frozen");
            for (Date d = day(body.getString("startDate")); !d.after(end) && !d.after(today); d = nextDay(d)) {
                BigDecimal closing = balanceAt(account, nextDay(d));
                BigDecimal lastDay = balanceAt(account, d);
                JSONObject balance = new JSONObject();
                balance.put("accNo", accNo);
                balance.put("currentBalance", amount(closing));
                balance.put("availableBalance", amount(closing.subtract(frozen)));
                balance.put("lastDayAvailableBalance", amount(lastDay.subtract(frozen)));
                balance.put("freezeBalance", amount(frozen));
                balance.put("balanceDateTime", new SimpleDateFormat("yyyy-MM-dd").format(d));
                balances.add(balance);
            }
        }
        JSONObject answer = new JSONObject();
        answer.put("balances", balances);
        return answer;
    }

    /** The account's balance at the given moment: its balance now less what was booked since. */
    static BigDecimal balanceAt(DynamicObject account, Date moment) {
        BigDecimal balance = account.getBigDecimal("balance");
        for (DynamicObject t : transactions(account.getString("accno"), moment, null)) {
            BigDecimal amount = t.getBigDecimal("amount");
            balance = "D".equals(t.getString("direction")) ? balance.add(amount) : balance.subtract(amount);
        }
        return balance;
    }

    /** The account's transactions booked from (inclusive) to (exclusive; null: no end), in order. */
    static List<DynamicObject> transactions(String accNo, Date from, Date to) {
        QFilter filter = new QFilter("accno", "=", accNo).and("transtime", ">=", from);
        if (to != null) {
            filter.and("transtime", "<", to);
        }
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject t : BusinessDataServiceHelper.load("bank_transaction", null, filter.toArray(), "transtime,id")) {
            found.add(t);
        }
        return found;
    }

    static Date day(String yyyyMMdd) {
        try {
            return new SimpleDateFormat("yyyyMMdd").parse(yyyyMMdd);
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期格式错误：" + yyyyMMdd);
        }
    }

    static Date nextDay(Date day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        calendar.add(Calendar.DATE, 1);
        return calendar.getTime();
    }

    static String amount(BigDecimal amount) {
        return amount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }
}
