/*
 * Checks every row before an online transaction detail query, gathering all messages and throwing
 * them as one KDBizException joined by newlines. The account checks match the balance validator;
 * in addition, each row's currency is compared with the first row's.
 */
package kd.tmc.bei.business.validate.online;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @Desc 线上实时交易明细查询前校验：须选择银行账户且已开通银企接口；一次查询的各行币别须相同（查询只用一个币别）；
 * 不通过时抛出异常（OnlineValidator 内嵌调用时也能拦截）
 */
public class TransDetailValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        List<String> errors = new ArrayList<>(dataEntities.length);
        Object firstCurrency = null;
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject accountBank = dataEntities[i].getDataEntity().getDynamicObject("accountbank");
            if (accountBank == null) {
                errors.add(ResManager.loadKDString("请选择银行账户。", "TransDetailValidator_0", "tmc-bei-business"));
            } else if (!accountBank.getBoolean("issetbankinterface")) {
                errors.add(String.format(ResManager.loadKDString("银行账号：%s未开通银企接口，不能查询交易明细。",
                        "TransDetailValidator_1", "tmc-bei-business"), accountBank.getString("bankaccountnumber")));
            }
            DynamicObject currency = dataEntities[i].getDataEntity().getDynamicObject("currency");
            // A missing currency is compared as null, so rows that all lack a currency pass the
            // currency check.
            Object currencyId = currency == null ? null : currency.getPkValue();
            if (i == 0) {
                firstCurrency = currencyId;
            } else if (!Objects.equals(firstCurrency, currencyId)) {
                errors.add(ResManager.loadKDString("一次只能查询同一币别的交易明细。", "TransDetailValidator_2", "tmc-bei-business"));
            }
        }
        if (!errors.isEmpty()) {
            throw new KDBizException(String.join("\n", errors));
        }
    }
}
