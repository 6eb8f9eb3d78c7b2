package kd.tmc.fbp.service.ebservice.bank;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Files;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Bank gateway stand-in: the bank's monthly statement files and balance reconciliations. A
 * statement (reconciliation) is built per month asked from the account's transactions and
 * balances and written to the host file folder as an OFD file (a ZIP whose content.json holds
 * the data, as OfdConvertUtil reads it). Balance reconciliations are the bank_reconciliation
 * records: queried by bank category code (per protocol) or by account, with the month-end balance
 * of the bank's ledger; the company's confirmation, feedback or submission sets their status, and
 * a submitted one is settled on the next status query (BANK_SUCCESS when the company checked Y,
 * else BANK_FAIL).
 */
public final class Reconciliations {
    private static final String SUBMITTED = "SUBMITTED";

    private Reconciliations() {
    }

    /** reconciliation: body accNo, startDate, endDate (yyyyMMdd); one statement file per month. */
    public static JSONObject statement(JSONObject request) {
        JSONObject body = request.getJSONObject("body");
        DynamicObject account = account(body.getString("accNo"));
        JSONArray details = new JSONArray();
        Date end = Statements.day(body.getString("endDate"));
        for (Date month = firstDay(Statements.day(body.getString("startDate"))); !month.after(end); month = addMonths(month, 1)) {
            Date next = addMonths(month, 1);
            BigDecimal closing = Statements.balanceAt(account, next);
            JSONObject statement = new JSONObject();
            statement.put("accNo", account.getString("accno"));
            statement.put("accName", account.getString("name"));
            statement.put("currency", account.getString("currency"));
            statement.put("year", new SimpleDateFormat("yyyy").format(month));
            statement.put("month", new SimpleDateFormat("MM").format(month));
            statement.put("accountBalance", Statements.amount(closing));
            statement.put("frozenBalance", Statements.amount(account.getBigDecimal("frozen")));
            statement.put("availableBalance", Statements.amount(closing.subtract(account.getBigDecimal("frozen"))));
            JSONArray records = new JSONArray();
            for (DynamicObject t : Statements.transactions(account.getString("accno"), month, next)) {
                if (t.getBoolean("withdrawn")) {
                    continue;
                }
                JSONObject record = new JSONObject();
                record.put("businessSerialNumber", t.getString("uniqueseq"));
                record.put("transDate", new SimpleDateFormat("yyyy-MM-dd").format(t.getDate("transtime")));
                record.put("transTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(t.getDate("transtime")));
                record.put("identificationOfCreditOrDebit", t.getString("direction"));
                record.put("transactionAmount", t.getBigDecimal("amount"));
                record.put("accountBalance", Statements.amount(t.getBigDecimal("balance")));
                record.put("oppAccNo", t.getString("oppaccno"));
                record.put("oppAccName", t.getString("oppname"));
                record.put("note", t.getString("remark"));
                records.add(record);
            }
            statement.put("details", records);
            JSONObject detail = new JSONObject();
            detail.put("uploadFileName", writeOfd("bank/statement/" + account.getString("accno") + "_"
                    + new SimpleDateFormat("yyyyMM").format(month) + ".ofd", statement));
            details.add(detail);
        }
        JSONObject answer = new JSONObject();
        answer.put("details", details);
        return answer;
    }

    /** balanceReconciliationQuery: body bankCode, reconciliationYearMonthStart/End (yyyyMM); one file each. */
    public static JSONObject protocolQuery(JSONObject request) {
        JSONObject body = request.getJSONObject("body");
        JSONArray infos = new JSONArray();
        for (DynamicObject r : records(new QFilter("bankcode", "=", body.getString("bankCode"))
                .and("month", ">=", body.getString("reconciliationYearMonthStart"))
                .and("month", "<=", body.getString("reconciliationYearMonthEnd")))) {
            JSONObject content = new JSONObject();
            content.put("protocolNo", r.getString("protocolno"));
            content.put("reconciliationNo", r.getString("stateno"));
            content.put("yearMonth", r.getString("month"));
            content.put("accNo", r.getString("accno"));
            content.put("currency", r.getString("currency"));
            content.put("balance", balance(r));
            String path = writeOfd("bank/balancestate/" + r.getString("stateno") + "_" + r.getString("month") + ".ofd", content);
            JSONObject info = new JSONObject();
            info.put("reconciliationProtocolNo", r.getString("protocolno"));
            info.put("reconciliationNo", r.getString("stateno"));
            info.put("reconciliationYearMonth", r.getString("month"));
            info.put("filePath", path);
            info.put("uploadFileName", path);
            infos.add(info);
        }
        JSONObject answer = new JSONObject();
        answer.put("fileFlag", 1);
        answer.put("receiptInfos", infos);
        return answer;
    }

    /** balanceReconciliate: body bankCode, reconciliationYearMonth, reconciliationNo, balanceStatus (Y/N). */
    public static JSONObject protocolConfirm(JSONObject request) {
        JSONObject body = request.getJSONObject("body");
        DynamicObject[] found = records(new QFilter("bankcode", "=", body.getString("bankCode"))
                .and("month", "=", body.getString("reconciliationYearMonth"))
                .and("stateno", "=", body.getString("reconciliationNo")));
        if (found.length == 0) {
            throw new IllegalArgumentException("对账单" + body.getString("reconciliationNo") + "在银行不存在。");
        }
        boolean agrees = "Y".equals(body.getString("balanceStatus"));
        for (DynamicObject r : found) {
            r.set("checkstatus", body.getString("balanceStatus"));
            r.set("status", agrees ? "BANK_SUCCESS" : "BANK_FAIL");
            r.set("message", agrees ? "余额相符" : "余额不符");
        }
        SaveServiceHelper.save(found);
        JSONObject answer = new JSONObject();
        answer.put("ebStatus", found[0].getString("status"));
        answer.put("bankStatusMsg", found[0].getString("message"));
        return answer;
    }

    /** balanceStatement: body accNos, currency, startMonth, endMonth (yyyyMM); the month-end balances. */
    public static JSONObject balanceStatement(JSONObject request) {
        JSONObject body = request.getJSONObject("body");
        JSONArray statements = new JSONArray();
        for (DynamicObject r : records(new QFilter("accno", "in", body.getJSONArray("accNos").toArray())
                .and("currency", "=", body.getString("currency"))
                .and("month", ">=", body.getString("startMonth")).and("month", "<=", body.getString("endMonth")))) {
            JSONObject statement = new JSONObject();
            statement.put("accNo", r.getString("accno"));
            statement.put("month", r.getString("month"));
            statement.put("currency", r.getString("currency"));
            statement.put("balance", balance(r));
            statement.put("statementNo", r.getString("stateno"));
            statement.put("flag", 0);
            statements.add(statement);
        }
        JSONObject answer = new JSONObject();
        answer.put("balanceStatements", statements);
        return answer;
    }

    /** balanceReconciliation: body accNos, currency, month, checkStatus; the company's confirmation is submitted. */
    public static JSONObject submit(JSONObject request) {
        JSONObject body = request.getJSONObject("body");
        DynamicObject[] found = accountRecords(body);
        for (DynamicObject r : found) {
            r.set("checkstatus", body.getString("checkStatus"));
            r.set("status", SUBMITTED);
            r.set("message", "已提交");
        }
        return statusAnswer(found, "balanceReconciliations");
    }

    /** updateBalanceReconciliationStatus: body accNos, currency, month, status, operator, updateReason. */
    public static JSONObject feedback(JSONObject request) {
        JSONObject body = request.getJSONObject("body");
        DynamicObject[] found = accountRecords(body);
        for (DynamicObject r : found) {
            r.set("status", body.getString("status"));
            r.set("message", body.getString("updateReason"));
        }
        return statusAnswer(found, "details");
    }

    /** queryBalanceReconciliation: body accNos, currency, month; a submitted reconciliation is settled now. */
    public static JSONObject status(JSONObject request) {
        DynamicObject[] found = accountRecords(request.getJSONObject("body"));
        for (DynamicObject r : found) {
            if (SUBMITTED.equals(r.getString("status"))) {
                boolean agrees = "Y".equals(r.getString("checkstatus"));
                r.set("status", agrees ? "BANK_SUCCESS" : "BANK_FAIL");
                r.set("message", agrees ? "余额相符" : "余额不符");
            }
        }
        return statusAnswer(found, "balanceReconciliations");
    }

    private static DynamicObject[] accountRecords(JSONObject body) {
        return records(new QFilter("accno", "in", body.getJSONArray("accNos").toArray())
                .and("currency", "=", body.getString("currency")).and("month", "=", body.getString("month")));
    }

    private static JSONObject statusAnswer(DynamicObject[] found, String listName) {
        SaveServiceHelper.save(found);
        JSONArray list = new JSONArray();
        for (DynamicObject r : found) {
            JSONObject item = new JSONObject();
            item.put("accNo", r.getString("accno"));
            item.put("month", r.getString("month"));
            item.put("status", r.getString("status"));
            item.put("bankStatusMsg", r.getString("message"));
            list.add(item);
        }
        JSONObject answer = new JSONObject();
        answer.put(listName, list);
        return answer;
    }

    private static DynamicObject[] records(QFilter filter) {
        return BusinessDataServiceHelper.load("bank_reconciliation", null, filter.toArray(), "accno,month");
    }

    /** The month-end balance of the record's account in the bank's ledger. */
    private static String balance(DynamicObject record) {
        Date month = Statements.day(record.getString("month") + "01");
        return Statements.amount(Statements.balanceAt(account(record.getString("accno")), addMonths(month, 1)));
    }

    private static DynamicObject account(String accNo) {
        DynamicObject account = BankLedger.account(accNo);
        if (account == null) {
            throw new IllegalArgumentException("账号" + accNo + "在银行不存在。");
        }
        return account;
    }

    /** Writes the data as an OFD file (content.json in a ZIP) under the host file folder; returns its path. */
    private static String writeOfd(String path, JSONObject content) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            zip.putNextEntry(new ZipEntry("content.json"));
            zip.write(content.toJSONString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Files.put(path, bytes.toByteArray());
    }

    private static Date firstDay(Date day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    private static Date addMonths(Date day, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }
}
