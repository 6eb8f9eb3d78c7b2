package kd.tmc.fbp.service.ebservice.bank;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.host.Data;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Bank gateway stand-in: the stand-in bank's payment desk. A pay request (pay, overseaPay,
 * linkpay) names the payer in the header (for linkpay the parent account, the child in the body's
 * childAcnt1 pays) and a batch of details; each detail is booked once per payer, batch and detail:
 * the payer is debited and the payee credited, or the detail fails when the bank does not hold the
 * payee, the currencies differ or funds are short. The pay answer says each detail is accepted and
 * in process (BANK_PROCESSING); a query answers the booked outcome of every detail of the batch
 * (BANK_SUCCESS or BANK_FAIL with the bank's message). An unknown payer or a currency unlike the
 * payer's refuses the request.
 * Answer body: {"details": [{detailSeqID, ebStatus, ebStatusMsg, bankDetailSeqID}]}.
 */
public final class Payments {
    private Payments() {
    }

    public static JSONObject pay(JSONObject request) {
        JSONObject header = request.getJSONObject("header");
        JSONObject body = request.getJSONObject("body");
        String payAccNo = body.getString("childAcnt1") != null ? body.getString("childAcnt1") : header.getString("accNo");
        DynamicObject payer = BankLedger.account(payAccNo);
        if (payer == null) {
            throw new IllegalArgumentException("付款账号" + payAccNo + "不存在。");
        }
        if (!payer.getString("currency").equals(header.getString("currency"))) {
            throw new IllegalArgumentException("付款账号" + payAccNo + "不支持币种" + header.getString("currency") + "。");
        }
        JSONArray details = new JSONArray();
        try (TXHandle tx = TX.required()) {
            try {
                for (Object item : body.getJSONArray("details")) {
                    JSONObject detail = (JSONObject) item;
                    DynamicObject payment = find(header.getString("accNo"), body.getString("batchSeqID"), detail.getString("detailSeqID"));
                    if (payment == null) {
                        payment = book(header.getString("accNo"), body.getString("batchSeqID"), payer, detail);
                    }
                    JSONObject accepted = answer(payment);
                    accepted.put("ebStatus", "BANK_PROCESSING");
                    accepted.put("ebStatusMsg", "银行已受理，处理中。");
                    details.add(accepted);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        JSONObject answer = new JSONObject();
        answer.put("details", details);
        return answer;
    }

    public static JSONObject query(JSONObject request) {
        JSONArray details = new JSONArray();
        QFilter filter = new QFilter("accno", "=", request.getJSONObject("header").getString("accNo"))
                .and("batchseqid", "=", request.getJSONObject("body").getString("batchSeqId"));
        for (DynamicObject payment : BusinessDataServiceHelper.load("bank_payment", null, filter.toArray(), "id")) {
            details.add(answer(payment));
        }
        JSONObject answer = new JSONObject();
        answer.put("details", details);
        return answer;
    }

    private static DynamicObject find(String accNo, String batchSeqId, String detailSeqId) {
        QFilter filter = new QFilter("accno", "=", accNo).and("batchseqid", "=", batchSeqId).and("detailseqid", "=", detailSeqId);
        return BusinessDataServiceHelper.loadSingle("bank_payment", null, filter.toArray());
    }

    private static DynamicObject book(String accNo, String batchSeqId, DynamicObject payer, JSONObject detail) {
        BigDecimal amount = new BigDecimal(detail.getString("amount"));
        DynamicObject payee = BankLedger.account(detail.getString("recAccNo"));
        DynamicObject payment = BusinessDataServiceHelper.newDynamicObject("bank_payment");
        payment.set("accno", accNo);
        payment.set("batchseqid", batchSeqId);
        payment.set("detailseqid", detail.getString("detailSeqID"));
        payment.set("payaccno", payer.getString("accno"));
        payment.set("recaccno", detail.getString("recAccNo"));
        payment.set("recaccname", detail.getString("recAccName"));
        payment.set("amount", amount);
        String failure = payee == null ? "收款账号" + detail.getString("recAccNo") + "不存在。"
                : !payee.getString("currency").equals(payer.getString("currency")) ? "收款账号币种与付款账号不一致。"
                : payer.getBigDecimal("balance").compareTo(amount) < 0 ? "付款账号余额不足。" : null;
        if (failure == null) {
            Data.save(new DynamicObject[]{payment});
            String bankDetailSeqId = "P" + payment.getPkValue();
            BankLedger.book(payer, "D", amount, payee, null, bankDetailSeqId, detail.getString("detailSeqID"));
            BankLedger.book(payee, "C", amount, payer, null, bankDetailSeqId, detail.getString("detailSeqID"));
            payment.set("ebstatus", "BANK_SUCCESS");
            payment.set("message", "交易成功。");
            payment.set("bankdetailseqid", bankDetailSeqId);
        } else {
            payment.set("ebstatus", "BANK_FAIL");
            payment.set("message", failure);
        }
        Data.save(new DynamicObject[]{payment});
        return payment;
    }

    private static JSONObject answer(DynamicObject payment) {
        JSONObject detail = new JSONObject();
        detail.put("detailSeqID", payment.getString("detailseqid"));
        detail.put("ebStatus", payment.getString("ebstatus"));
        detail.put("ebStatusMsg", payment.getString("message"));
        detail.put("bankDetailSeqID", payment.getString("bankdetailseqid"));
        return detail;
    }
}
