package kd.sdk.tmc.bei.extpoint.balance;

import java.util.Set;

/**
 * 扩展点：按交易明细生成历史余额时追加的银行账户
 */
public interface IGenHistoryBalanceInterface {

    /**
     * @return 需要按交易明细生成余额的银行账户id
     */
    Set<Long> getExtAccountBankIds();
}
