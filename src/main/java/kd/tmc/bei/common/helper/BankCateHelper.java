/*
 * Looks up the bank category of a bank account from stored data, through the account's bank.
 */
package kd.tmc.bei.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 银行类别
 */
public class BankCateHelper {

    /**
     * 银行账户所属银行的银行类别id，未设置时为null
     *
     * @param bankAcct 银行账户（bd_accountbanks）
     */
    public static Long getBankCateId(DynamicObject bankAcct) {
        // Only the primary key of the passed account is used. Its bank is read again from
        // bd_accountbanks, so unsaved changes on the object are not seen.
        DynamicObject row = QueryServiceHelper.queryOne("bd_accountbanks", "bank.bank_cate bankcate",
                new QFilter("id", "=", bankAcct.getPkValue()).toArray());
        // A missing account row and a zero id both end as null, so callers need only a null check.
        long bankCateId = row == null ? 0L : row.getLong("bankcate");
        return bankCateId == 0L ? null : bankCateId;
    }
}
