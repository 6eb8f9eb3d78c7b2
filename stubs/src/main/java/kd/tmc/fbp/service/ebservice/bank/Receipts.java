package kd.tmc.fbp.service.ebservice.bank;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Files;

/**
 * Bank gateway stand-in: the stand-in bank's electronic receipts (receipt): one receipt per
 * transaction of the account and currency over the days asked (withdrawn ones are not reported),
 * its number the one the detail query names ("R" + the transaction's sequence). The receipt names
 * the payer (accNo) and the payee (oppAccNo), and both amounts with two decimals (the other one
 * 0.00); an answer without receipts has no details list. Each receipt's file is an OFD file (the
 * layout of kd.tmc.fbp.common.ofd.OfdConvertUtil) that the bank writes into the host's file folder.
 */
public final class Receipts {
    private Receipts() {
    }

    /** Body: accNo, startDate, endDate (yyyyMMdd). */
    public static JSONObject receipt(JSONObject request) {
        JSONObject header = request.getJSONObject("header");
        JSONObject body = request.getJSONObject("body");
        String accNo = body.getString("accNo");
        DynamicObject account = BankLedger.account(accNo);
        if (account == null) {
            throw new IllegalArgumentException("账号" + accNo + "在银行不存在。");
        }
        List<DynamicObject> all = Statements.transactions(accNo, Statements.day(body.getString("startDate")),
                Statements.nextDay(Statements.day(body.getString("endDate"))));
        all.removeIf(t -> !t.getString("currency").equals(header.getString("currency")) || t.getBoolean("withdrawn"));
        JSONArray details = new JSONArray();
        for (DynamicObject t : all) {
            boolean debit = "D".equals(t.getString("direction"));
            String seq = t.getString("uniqueseq").isEmpty() ? "T" + t.getPkValue() : t.getString("uniqueseq");
            JSONObject own = party(accNo, account.getString("name"), account.getString("bankname"));
            JSONObject opp = party(t.getString("oppaccno"), t.getString("oppname"), t.getString("oppbankname"));
            JSONObject payer = debit ? own : opp;
            JSONObject payee = debit ? opp : own;
            JSONObject detail = new JSONObject(true);
            detail.put("receiptNo", "R" + seq);
            detail.put("accNo", payer.getString("no"));
            detail.put("accName", payer.getString("name"));
            detail.put("bankName", payer.getString("bank"));
            detail.put("oppAccNo", payee.getString("no"));
            detail.put("oppAccName", payee.getString("name"));
            detail.put("oppBankName", payee.getString("bank"));
            detail.put("debitAmount", Statements.amount(debit ? t.getBigDecimal("amount") : BigDecimal.ZERO));
            detail.put("creditAmount", Statements.amount(debit ? BigDecimal.ZERO : t.getBigDecimal("amount")));
            detail.put("explanation", t.getString("remark"));
            detail.put("transDate", new SimpleDateFormat("yyyyMMdd").format(t.getDate("transtime")));
            detail.put("detailDateTime", new SimpleDateFormat("yyyyMMddHHmmss").format(t.getDate("transtime")));
            detail.put("tranSerialNo", seq);
            detail.put("bankCheckFlag", t.getString("bankdetailseqid"));
            detail.put("validateCode", "V" + seq);
            detail.put("uploadFileName", Files.put("receipt/" + accNo + "/R" + seq + ".ofd", ofd(detail)));
            details.add(detail);
        }
        JSONObject answer = new JSONObject();
        answer.put("fileFlag", 1);
        answer.put("completeFlag", "1");
        if (!details.isEmpty()) {
            answer.put("details", details);
        }
        return answer;
    }

    private static JSONObject party(String no, String name, String bank) {
        JSONObject party = new JSONObject();
        party.put("no", no);
        party.put("name", name);
        party.put("bank", bank);
        return party;
    }

    /** The receipt as an OFD file: a ZIP whose content.json holds the receipt's data. */
    private static byte[] ofd(JSONObject detail) {
        JSONObject content = new JSONObject(true);
        content.putAll(detail);
        content.put("validcode", detail.getString("validateCode"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8)) {
            zip.putNextEntry(new ZipEntry("content.json"));
            zip.write(content.toJSONString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
