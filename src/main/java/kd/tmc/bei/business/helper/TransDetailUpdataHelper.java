/*
 * Refreshes historical data in three passes that run one after another. Bank transaction details
 * that carry matched bill numbers in the header but have no matched-record entry get entries built
 * from those numbers. Payment bills and receipt bills with no match flag get their matched amount,
 * unmatched amount and flag set. Each pass goes through updateByPage, which pages records by
 * ascending id, applies a per-record updater and saves the page, so a pass reads only the records
 * its filter selects.
 */
package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.enums.AutoMatchFlagEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 银行流水及资金单据历史数据刷新：
 * 交易明细按表头勾对单据编号补齐勾对记录分录，付款单、收款单补齐匹配金额与匹配状态
 */
public class TransDetailUpdataHelper {

    private static final Log logger = LogFactory.getLog(TransDetailUpdataHelper.class);

    /** 每批处理数量 */
    private static final int PAGE_SIZE = 999;

    /** 可按单据编号查找id的勾对单据 */
    private static final List<String> RECED_BILL_TYPES = Arrays.asList("cas_paybill", "cas_recbill", "cas_agentpaybill",
            "fca_transupbill", "fca_transdownbill", "ifm_transhandlebill");

    public static void transDetailAndBillUpdata() {
        logger.info("交易明细及单据历史数据刷新开始");
        // A detail is picked only when its header bill number is non-null, is not a single space,
        // and has no entry yet, so details filled by an earlier run are not rebuilt.
        QFilter detailFilter = new QFilter("recedbillnumber", "is not null", null)
                .and(new QFilter("recedbillnumber", "!=", " "))
                .and(QFilter.isNull("recedbillentry.e_recedbillnumber"));
        updateByPage("bei_transdetail_cas", detailFilter, TransDetailUpdataHelper::fillRecedBillEntry);
        updateByPage("cas_paybill", QFilter.isNull("matchflag"),
                bill -> initMatchAmount(bill, bill.getBigDecimal("actpayamt"), "matchamountpay", "unmatchamountpay"));
        updateByPage("cas_recbill", QFilter.isNull("matchflag"),
                bill -> initMatchAmount(bill, bill.getBigDecimal("actrecamt"), "matchamountrec", "unmatchamountrec"));
        logger.info("交易明细及单据历史数据刷新结束");
    }

    /**
     * 按id升序分批加载、处理并在独立事务中保存
     */
    private static void updateByPage(String entityName, QFilter filter, Consumer<DynamicObject> updater) {
        // The first page reads ids above zero. Each later round moves the lower bound to the last
        // id of the previous page, which is the page's largest id because the query is sorted by
        // id.
        long beginId = 0L;
        while (true) {
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityName,
                    new QFilter[]{new QFilter("id", ">", beginId), filter}, "id", PAGE_SIZE);
            // An empty page ends the pass. A pass with fewer than 999 matching rows finishes after
            // one loaded page and one empty query.
            if (ids.isEmpty()) {
                return;
            }
            DynamicObject[] page = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(entityName));
            for (DynamicObject data : page) {
                updater.accept(data);
            }
            // The bound is taken from the queried ids, so the next query starts after this page
            // whether or not the updated records still match the filter.
            beginId = Long.parseLong(ids.get(ids.size() - 1).toString());
            try (TXHandle tx = TX.requiresNew()) {
                SaveServiceHelper.save(page);
            }
            logger.info("{} 刷新 {} 条", entityName, page.length);
        }
    }

    /**
     * 表头勾对单据编号（逗号分隔）逐个生成勾对记录；只有一张单据时勾对金额为明细金额
     */
    private static void fillRecedBillEntry(DynamicObject detail) {
        String billType = detail.getString("recedbilltype");
        // Only the whole string is trimmed here; each part is trimmed again below. For example,
        // "A,,B" yields three parts, one of them empty.
        String[] billNos = detail.getString("recedbillnumber").trim().split(",");
        Map<String, Long> billIds = new HashMap<>(billNos.length);
        // The header type is mapped to a bill entity, and ids are looked up only for the six
        // entities in RECED_BILL_TYPES. A number that is not found, or whose type is not in that
        // list, gets id 0 in its entry.
        String entity = AutoMatchServiceHelper.getRecedBillType(billType);
        if (RECED_BILL_TYPES.contains(entity)) {
            QueryServiceHelper.query(entity, "id,billno", new QFilter[]{new QFilter("billno", "in", Arrays.asList(billNos))})
                    .forEach(bill -> billIds.put(bill.getString("billno"), bill.getLong("id")));
        }
        BigDecimal credit = detail.getBigDecimal("creditamount");
        // The credit amount is used when it is positive, otherwise the debit amount. For example,
        // credit 0 and debit 500 give 500.
        BigDecimal amount = credit != null && credit.signum() > 0 ? credit : detail.getBigDecimal("debitamount");
        for (String billNo : billNos) {
            if (StringUtils.isNotBlank(billNo)) {
                // Only a header holding a single number puts the amount on its entry. With several
                // numbers every entry gets zero, so "P01,P02" gives two entries of 0.
                AutoMatchHelper.setRecedBillEntry(detail, billType, billNo.trim(), billIds.getOrDefault(billNo.trim(), 0L), 0L, "",
                        billNos.length == 1 ? amount : BigDecimal.ZERO);
            }
        }
    }

    /**
     * 未匹配过的单据：已匹配金额0，未匹配金额为单据金额，匹配状态为未匹配
     */
    private static void initMatchAmount(DynamicObject bill, BigDecimal billAmount, String matchAmtField, String unMatchAmtField) {
        bill.set(matchAmtField, BigDecimal.ZERO);
        // A bill with no amount gets zero as its unmatched amount rather than null.
        bill.set(unMatchAmtField, billAmount == null ? BigDecimal.ZERO : billAmount);
        bill.set("matchflag", AutoMatchFlagEnum.NONE.getValue());
    }
}
