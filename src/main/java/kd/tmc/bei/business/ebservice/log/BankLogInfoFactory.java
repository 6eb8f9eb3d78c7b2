/*
 * Turns a batch of bank instruction records into one BankLogInfo used for bank logging. The public
 * entry picks a builder from the entity type of the first record. Each builder copies per-record
 * id, bill number, org, bank account and amount into a BankLogDetail, sums the amounts into a pay
 * total, and takes the log's org and currency from the first record. A separate method builds an
 * account-level log from a single bank account record.
 */
package kd.tmc.bei.business.ebservice.log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.log.bean.BankLogDetail;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;

public class BankLogInfoFactory {

    /**
     * Dispatches on the entity type of the first record only, so the list must be non-empty and
     * all records are expected to share that type. The two transfer types share one builder
     * because that builder reads the entity name again itself.
     */
    public static BankLogInfo generateBankLogInfo(List<DynamicObject> dataList){
        // 按数据的实体名称选择日志生成方式
        String entityName = dataList.get(0).getDynamicObjectType().getName();
        switch (entityName) {
            case "bei_bankagentpay":
                // 代发
                return generateBankAgentPayLog(dataList);

            case "bei_bankpaybill":
                // 付款
                return generateBankPayLog(dataList);

            case "bei_banktransupbill":
            case "bei_banktransdownbill":
                // 上划、下拨
                return generateBankTransLog(dataList);

            // Any other entity type stops the whole batch with a KDBizException whose message
            // carries the unsupported entity name.
            default:
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "不支持的业务类型:%s。", "BankLogInfoFactory_0", "tmc-bei-business", new Object[0]), entityName));
        }
    }

    /**
     * 付款单
     * @param dataList
     * @return
     */
    public static BankLogInfo generateBankPayLog(List<DynamicObject> dataList) {
        // The first record sets the log's currency and org. Its accountbank must be present,
        // because the company id is read from it without a check. Each record then adds one detail
        // and its amount to the running total.
        BankLogInfo logInfo = new BankLogInfo();
        List<BankLogDetail> detailList = new ArrayList<>(dataList.size());
        logInfo.setLogDetailList(detailList);
        String entityName = "bei_bankpaybill";
        BigDecimal totalAmt = BigDecimal.ZERO;
        Long currencyId = dataList.get(0).getLong("currency.id");
        DynamicObject bankAcct = dataList.get(0).getDynamicObject("accountbank");
        logInfo.setOrgid(bankAcct.getLong("company.id"));
        for (DynamicObject data : dataList) {
            BankLogDetail bankDetail = new BankLogDetail();
            bankDetail.setBillId(data.getLong("id"));
            bankDetail.setBillNumber(data.getString("billno"));
            bankDetail.setBillType(entityName);
            // 单据组织，未填写时取当前组织
            if (EmptyUtil.isNoEmpty(data.getDynamicObject("company"))) {
                bankDetail.setBillOrgId((Long) data.getDynamicObject("company").getPkValue());
            } else {
                bankDetail.setBillOrgId(RequestContext.get().getOrgId());
            }
            bankDetail.setAcctBankId((Long) data.getDynamicObject("accountbank").getPkValue());
            bankDetail.setBillType(entityName);
            bankDetail.setPayAmt(data.getBigDecimal("amount"));
            // Running total across the batch: amounts 100.00 and 250.50 give a pay total of
            // 350.50.
            totalAmt = totalAmt.add(bankDetail.getPayAmt());
            // The source bill link is recorded only when the record's type declares sourcebillid.
            // The linked bill type is always cas_paybill here.
            if (data.getDynamicObjectType().getProperties().containsKey("sourcebillid")) {
                bankDetail.setPayBillId(data.getLong("sourcebillid"));
                bankDetail.setPayBillType("cas_paybill");
            }
            detailList.add(bankDetail);
        }
        logInfo.setPayTotalAmt(totalAmt);
        logInfo.setPayCurrencyId(currencyId);
        logInfo.setEntityName(entityName);
        return logInfo;
    }

    /**
     * 代发单
     * @param dataList
     * @return
     */
    public static BankLogInfo generateBankAgentPayLog(List<DynamicObject> dataList) {
        // Unlike the pay log, this builder tolerates a missing bank account. The log org falls
        // back to the request context's org, and a record without accountbank leaves its detail's
        // bank account id unset.
        BankLogInfo logInfo = new BankLogInfo();
        List<BankLogDetail> detailList = new ArrayList<>(dataList.size());
        logInfo.setLogDetailList(detailList);
        BigDecimal totalAmt = BigDecimal.ZERO;
        Long currencyId = dataList.get(0).getLong("currency.id");
        DynamicObject bankAcct = dataList.get(0).getDynamicObject("accountbank");
        if (EmptyUtil.isNoEmpty(bankAcct)) {
            logInfo.setOrgid(bankAcct.getLong("company.id"));
        }else{
            logInfo.setOrgid(RequestContext.get().getOrgId());
        }
        String entityName = "bei_bankagentpay";

        for (DynamicObject data : dataList) {
            BankLogDetail bankDetail = new BankLogDetail();
            bankDetail.setBillId(data.getLong("id"));
            bankDetail.setBillNumber(data.getString("billno"));
            bankDetail.setBillType(entityName);
            // 单据组织，未填写时取当前组织
            if (EmptyUtil.isNoEmpty(data.getDynamicObject("company"))) {
                bankDetail.setBillOrgId((Long) data.getDynamicObject("company").getPkValue());
            } else {
                bankDetail.setBillOrgId(RequestContext.get().getOrgId());
            }
            if (EmptyUtil.isNoEmpty(data.getDynamicObject("accountbank"))) {
                bankDetail.setAcctBankId((Long) data.getDynamicObject("accountbank").getPkValue());
            }
            bankDetail.setBillType(entityName);
            bankDetail.setPayAmt(data.getBigDecimal("amount"));
            totalAmt = totalAmt.add(bankDetail.getPayAmt());
            // Same source link rule as payments, but the linked bill type is cas_agentpaybill.
            if (data.getDynamicObjectType().getProperties().containsKey("sourcebillid")) {
                bankDetail.setPayBillId(data.getLong("sourcebillid"));
                bankDetail.setPayBillType("cas_agentpaybill");
            }
            detailList.add(bankDetail);
        }
        logInfo.setPayCurrencyId(currencyId);
        logInfo.setPayTotalAmt(totalAmt);
        logInfo.setEntityName(entityName);
        return logInfo;
    }

    /**
     * 归集下拨
     * @param dataList
     * @return
     */
    public static BankLogInfo generateBankTransLog(List<DynamicObject> dataList) {
        // The entity name comes from the first record, so one list covers either upward or
        // downward transfers but not a mix. Company and accountbank must be set on every record,
        // since there is no fallback here.
        BankLogInfo logInfo = new BankLogInfo();
        List<BankLogDetail> detailList = new ArrayList<>(dataList.size());
        logInfo.setLogDetailList(detailList);
        DynamicObject bankAcct = dataList.get(0).getDynamicObject("accountbank");
        logInfo.setOrgid(bankAcct.getLong("company.id"));
        String entityName = dataList.get(0).getDynamicObjectType().getName();
        BigDecimal totalAmt = BigDecimal.ZERO;
        Long currencyId = dataList.get(0).getLong("currency.id");
        for (DynamicObject data : dataList) {
            BankLogDetail bankDetail = new BankLogDetail();
            bankDetail.setBillId(data.getLong("id"));
            bankDetail.setBillNumber(data.getString("billno"));
            bankDetail.setBillType(entityName);
            bankDetail.setBillOrgId((Long) data.getDynamicObject("company").getPkValue());
            bankDetail.setAcctBankId((Long) data.getDynamicObject("accountbank").getPkValue());
            bankDetail.setBillType(entityName);
            bankDetail.setPayAmt(data.getBigDecimal("amount"));
            totalAmt = totalAmt.add(bankDetail.getPayAmt());
            if (data.getDynamicObjectType().getProperties().containsKey("sourcebillid")) {
                bankDetail.setPayBillId(data.getLong("sourcebillid"));
                // Matching ignores case. bei_banktransupbill maps to fca_transupbill, and any
                // other name, including bei_banktransdownbill, maps to fca_transdownbill.
                String payBillType = "bei_banktransupbill".equalsIgnoreCase(entityName) ? "fca_transupbill" : "fca_transdownbill";
                bankDetail.setPayBillType(payBillType);
            }
            detailList.add(bankDetail);
        }
        logInfo.setPayCurrencyId(currencyId);
        logInfo.setPayTotalAmt(totalAmt);
        logInfo.setEntityName(entityName);
        return logInfo;
    }

    /**
     * Builds an account-level log with no detail list, currency or total. The source id is the
     * account id, the bill number is the account number, and the org is the account's company.
     */
    public static BankLogInfo generateBankAcctLog(DynamicObject bankAcct) {
        BankLogInfo info = new BankLogInfo();
        info.setSourceId(bankAcct.getLong("id"));
        info.setBillNo(bankAcct.getString("bankaccountnumber"));
        info.setOrgid(bankAcct.getLong("company.id"));
        info.setEntityName("bd_accountbanks");
        return info;
    }
}
