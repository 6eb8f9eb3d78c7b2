package kd.sdk.tmc.bei.extpoint.balance;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 扩展点：银行余额下载时填充扩展字段
 */
public interface IFillBankBalance {

    /**
     * @param bankBalance   待保存的银行余额（bei_bankbalance）
     * @param balanceString 银行返回的该账户余额信息（JSON）
     */
    void fillExtBankBalance(DynamicObject bankBalance, String balanceString);
}
