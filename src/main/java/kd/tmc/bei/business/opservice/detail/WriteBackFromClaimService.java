/*
 * Marks bank transaction details as claimed by a bill, or clears that mark. It keeps the detail's
 * claim fields and its claim records, handled through AutoMatchHelper, in step. writeBack and
 * writeBackBatch set the bill type and number, claim type RECERED, claim way CLAIM and isreced
 * "1", then add a record with the credit amount for cas_recbill or the debit amount otherwise. The
 * cancel methods reset these fields. The single-bill methods save in a new transaction of their
 * own, while the batch methods save within the caller's transaction.
 */
package kd.tmc.bei.business.opservice.detail;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.common.enums.ReceredTypeEnum;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 银行交易明细反写收付款单公共服务
 *
 */
public class WriteBackFromClaimService {

    //单条回写

    public Boolean writeBack(Object[] detailIds, DynamicObject bill) {
        // A null bill or no loaded details returns FALSE and saves nothing; TRUE means the save
        // was reached.
        if (bill == null) {
            return Boolean.FALSE;
        }
        // Details are loaded through the bei_transdetail_cas entity type, whose claim fields are
        // set and saved below.
        DynamicObject[] details = TmcDataServiceHelper.load(detailIds, EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        if (EmptyUtil.isEmpty(details)) {
            return Boolean.FALSE;
        }
        for (DynamicObject detail : details) {
            AutoMatchHelper.deleteRecedBillEntry(detail);

            // The type is the claiming bill's entity, as the batch write-back records it.
            detail.set("recedbilltype", bill.getDataEntityType().getName());
            detail.set("recedbillnumber", bill.getString("billno"));

            detail.set("receredtype", ReceredTypeEnum.RECERED.getValue());
            detail.set("receredway", ReceredWayEnum.CLAIM.getValue());
            detail.set("isreced", "1");

            // The zero default is always replaced. For a cas_recbill claim with creditamount 500
            // and debitamount 0, the recorded amount is 500; any other bill type takes debitamount
            // instead.
            BigDecimal amt = BigDecimal.ZERO;
            //获取交易明细的金额
            if ("cas_recbill".equals(bill.getDataEntityType().getName())) {
                amt = detail.getBigDecimal("creditamount");
            } else {
                amt = detail.getBigDecimal("debitamount");
            }
            //写入认领/核销记录
            AutoMatchHelper.setRecedBillEntry(detail, bill.getDataEntityType().getName(), bill.getString("billno"), bill.getLong("id"), 0l, "", amt);
        }
        //写入
        try (TXHandle tx = TX.requiresNew()) {
            // Saved in a requires-new transaction, separate from any transaction the caller holds.
            TmcDataServiceHelper.save(details);
        }
        return Boolean.TRUE;
    }

    //批量回写
    public void writeBackBatch(Map<Long, Map<String, Object>> claimBillByDetailId) {
        // A null or empty map returns at once without loading anything.
        if (claimBillByDetailId == null || claimBillByDetailId.size() == 0) {
            return;
        }
        // Keys are detail ids. Each value must hold recedbilltype and recedbillnumber as Strings
        // and billId as a Long, because these are read and cast for each loaded detail below.
        List<Long> ids = claimBillByDetailId.keySet().stream().collect(Collectors.toList());

        DynamicObject[] details = TmcDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        if (EmptyUtil.isEmpty(details)) {
            return ;
        }
        for (DynamicObject detail : details) {
            AutoMatchHelper.deleteRecedBillEntry(detail);

            // Each detail finds its bill data by its own id, so the order of the loaded details
            // does not matter.
            detail.set("recedbilltype", claimBillByDetailId.get(detail.getLong("id")).get("recedbilltype"));
            detail.set("recedbillnumber", claimBillByDetailId.get(detail.getLong("id")).get("recedbillnumber"));

            detail.set("receredtype", ReceredTypeEnum.RECERED.getValue());
            detail.set("receredway", ReceredWayEnum.CLAIM.getValue());
            detail.set("isreced", "1");

            BigDecimal amt = BigDecimal.ZERO;
            //获取交易明细的金额

            if ("cas_recbill".equals(claimBillByDetailId.get(detail.getLong("id")).get("recedbilltype"))) {
                amt = detail.getBigDecimal("creditamount");
            } else {
                amt = detail.getBigDecimal("debitamount");
            }

            //写入认领/核销记录
            AutoMatchHelper.setRecedBillEntry(detail,
                    (String)claimBillByDetailId.get(detail.getLong("id")).get("recedbilltype"),
                    (String)claimBillByDetailId.get(detail.getLong("id")).get("recedbillnumber"),
                    (Long)claimBillByDetailId.get(detail.getLong("id")).get("billId"),
                    0l, "", amt);
        }
        //写入(参与事务提交)
        TmcDataServiceHelper.save(details);

    }

    /**
     * Batch counterpart of cancelWriteBack. It has no bill argument and saves inside the caller's
     * transaction instead of a new one.
     */
    public void cancelWriteBackBatch(Object[] detailIds) {
        DynamicObject[] details = TmcDataServiceHelper.load(detailIds, EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        if ( details == null || details.length == 0) {
            return;
        }
        for (DynamicObject detail : details) {
            //清除认领核销信息
            AutoMatchHelper.deleteRecedBillEntry(detail);
            detail.set("recedbilltype", "");
            detail.set("recedbillnumber", "");
            // Resetting to UNRECERED with an empty type and number, a null way and isreced "0"
            // undoes each field that writeBack sets.
            detail.set("receredtype", ReceredTypeEnum.UNRECERED.getValue());
            detail.set("receredway", null);
            detail.set("isreced", "0");
        }
        //写入(参与事务提交)
        TmcDataServiceHelper.save(details);
    }

    //取消回写
    public Boolean cancelWriteBack(Object[] detailIds, DynamicObject bill) {
        // The bill is checked only for null; none of its values are used when the claim fields are
        // cleared.
        if (bill == null) {
            return Boolean.FALSE;
        }
        DynamicObject[] details = TmcDataServiceHelper.load(detailIds, EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        if (EmptyUtil.isEmpty(details)) {
            return Boolean.FALSE;
        }
        for (DynamicObject detail : details) {
            AutoMatchHelper.deleteRecedBillEntry(detail);
            detail.set("recedbilltype", "");
            detail.set("recedbillnumber", "");
            detail.set("receredtype", ReceredTypeEnum.UNRECERED.getValue());
            detail.set("receredway", null);
            detail.set("isreced", "0");
        }
        //写入
        try (TXHandle tx = TX.requiresNew()) {
            TmcDataServiceHelper.save(details);
        }
        return Boolean.TRUE;
    }

    /**
     *
     * 取消认领回写精简使用，仅更新规则名称
     *
     * @return 是否已回写
     */
    public Boolean cancelWriteBackBillno(Map<Object, String> detailIdRuleName) {
        if(detailIdRuleName == null ||detailIdRuleName.size() ==0 ){

            return Boolean.FALSE;
        }else{
            // Map keys serve as the ids to load. Rule names are looked up again with the detail's
            // Long id, so keys of another numeric type would miss and set rulename to null.
            DynamicObject[] details = TmcDataServiceHelper.load(
                    detailIdRuleName.keySet().toArray(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
            if (EmptyUtil.isEmpty(details)) {
                return Boolean.FALSE;
            }
            for (DynamicObject detail : details) {
                //更新规则名称
                detail.set("rulename", detailIdRuleName.get(detail.getLong("id")) );
            }
            //写入
            try (TXHandle tx = TX.requiresNew()) {
                // Only rulename changes here, and it is saved in its own requires-new transaction.
                TmcDataServiceHelper.save(details);
            }
            return Boolean.TRUE;
        }
    }

}
