package kd.tmc.fbp.service.ebservice.bank;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Data;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Bank gateway stand-in: the gateway's account desk. syncAccount registers the accounts it is sent
 * as bank_account rows (operationCode 1; an account already held is kept as it is) or removes them
 * (operationCode 2); listBankLogin answers the logins (bank_login) held for the bank the body's
 * keyword names: {"details": [{loginID, loginAlias, bankVersionName, bankAccTypes: [{type, typeName}]}]};
 * testConnect accepts a connection made with a customer id.
 */
public final class AccountDesk {
    private AccountDesk() {
    }

    /** Body: operationCode, accounts [{accNo, accName, currency, bankName}]; answers nothing. */
    public static JSONObject syncAccount(JSONObject request) {
        JSONObject body = request.getJSONObject("body");
        boolean delete = body.getIntValue("operationCode") == 2;
        for (Object item : body.getJSONArray("accounts")) {
            JSONObject acct = (JSONObject) item;
            String accNo = acct.getString("accNo");
            if (delete) {
                DeleteServiceHelper.delete("bank_account", new QFilter("accno", "=", accNo).toArray());
            } else if (BankLedger.account(accNo) == null) {
                DynamicObject account = BusinessDataServiceHelper.newDynamicObject("bank_account");
                account.set("accno", accNo);
                account.set("name", acct.getString("accName"));
                account.set("currency", acct.getString("currency"));
                account.set("bankname", acct.getString("bankName"));
                account.set("balance", BigDecimal.ZERO);
                account.set("frozen", BigDecimal.ZERO);
                Data.save(new DynamicObject[]{account});
            }
        }
        return new JSONObject();
    }

    /** Body: serverAddress, customerId; refused without a customer id, else answers nothing. */
    public static JSONObject testConnect(JSONObject request) {
        if (StringUtils.isBlank(request.getJSONObject("body").getString("customerId"))) {
            throw new IllegalArgumentException("客户ID号为空，银企服务拒绝连接。");
        }
        return new JSONObject();
    }

    /** Body: keyword (the bank's category or institution name). */
    public static JSONObject listBankLogin(JSONObject request) {
        String keyword = request.getJSONObject("body").getString("keyword");
        JSONArray details = new JSONArray();
        for (DynamicObject login : BusinessDataServiceHelper.load("bank_login", null,
                new QFilter("bank", "=", keyword).toArray(), "id")) {
            JSONObject detail = new JSONObject();
            detail.put("loginID", login.getString("loginid"));
            detail.put("loginAlias", login.getString("loginalias"));
            detail.put("bankVersionName", login.getString("bankversionname"));
            JSONArray types = new JSONArray();
            String accTypes = login.getString("acctypes");
            for (String pair : accTypes == null || accTypes.isEmpty() ? new String[0] : accTypes.split(",")) {
                JSONObject type = new JSONObject();
                type.put("type", pair.substring(0, pair.indexOf(':')));
                type.put("typeName", pair.substring(pair.indexOf(':') + 1));
                types.add(type);
            }
            detail.put("bankAccTypes", types);
            details.add(detail);
        }
        JSONObject answer = new JSONObject();
        answer.put("details", details);
        return answer;
    }
}
