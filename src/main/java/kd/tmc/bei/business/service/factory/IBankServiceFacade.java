/*
 * Declares bank balance lookups by account and currency, a batch balance lookup returning a map of
 * amounts, and a bank connection test. BankServiceFacadeImpl implements it.
 */
package kd.tmc.bei.business.service.factory;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 银企互联接口定义
 */
public interface IBankServiceFacade {

    BigDecimal getCurBalance(Long bankAcctId, Long currencyId);

    Map<String, BigDecimal> getBalanceBatch(List<Long> orgIdList, List<Long> bankAcctId, Date queryDate);

    BigDecimal getValidBalance(Long bankAcctId, Long currencyId);

    Map<String, Object> testConnect();
}
