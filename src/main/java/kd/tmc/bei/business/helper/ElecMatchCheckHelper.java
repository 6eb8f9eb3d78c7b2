/*
 * Provides the receipt variant of the missing-data check. The public entry point reuses
 * BalanceCheckErrorHelper's account loop with the receipt check type, and that loop calls back
 * into checkReceipt for each account currency. checkReceipt counts the day's transaction details
 * that need a receipt but have none matched.
 */
package kd.tmc.bei.business.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 回单漏单检测帮助类：核对银企直连账户某日的交易明细是否都已匹配电子回单
 */
public class ElecMatchCheckHelper {

    /**
     * 核对银行账户某日未匹配回单的交易明细，登记缺失记录（检测类型receipt）
     *
     * @param bizDate       核对日期
     * @param bankNumber    银行账号，多个以逗号分隔，为空不限
     * @param bankInterface 是否银企直连账户："1"/"0"，为空时为"1"
     * @return 账户id-缺失说明
     */
    public static Map<Long, String> processBankCheck(Date bizDate, String bankNumber, String bankInterface) {
        return BalanceCheckErrorHelper.checkAccounts(bizDate, bankNumber, bankInterface, BalanceCheckErrorHelper.TYPE_RECEIPT);
    }

    /**
     * 统计某日需要回单但未匹配回单的交易明细
     *
     * @return {补录类型, 缺失说明}，无缺失时为null
     */
    static String[] checkReceipt(DynamicObject account, DynamicObject currency, Date day) {
        // Details flagged as needing no receipt, or already matched, are excluded. The bizdate
        // range runs from the start to the end of the day.
        QFilter filter = new QFilter("accountbank", "=", account.getPkValue())
                .and(new QFilter("currency", "=", currency.getPkValue()))
                .and(new QFilter("bizdate", ">=", day))
                .and(new QFilter("bizdate", "<=", DateUtils.getDataFormat(day, false)))
                .and(new QFilter("isnoreceipt", "=", "0"))
                .and(new QFilter("ismatchereceipt", "=", "0"));
        int count = QueryServiceHelper.query("bei_transdetail", "id", filter.toArray()).size();
        // Null tells the caller nothing is missing, which deletes any existing record.
        if (count == 0) {
            return null;
        }
        // The receipt type doubles as the repair type, so a repair downloads receipts again. For
        // example, three unmatched details put a count of 3 in the message.
        return new String[]{BalanceCheckErrorHelper.TYPE_RECEIPT, String.format(ResManager.loadKDString("银行账号%1$s币别%2$s %3$s有%4$s笔交易明细未匹配电子回单。",
                "ElecMatchCheckHelper_0", "tmc-bei-business"), account.getString("bankaccountnumber"), currency.getString("number"),
                DateUtils.formatString(day, "yyyy-MM-dd"), count)};
    }
}
