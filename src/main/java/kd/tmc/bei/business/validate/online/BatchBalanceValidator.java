/*
 * Checks every row before an online balance query and reports all problems together. A row without
 * a bank account, or with one whose issetbankinterface is false, adds a message. Messages are
 * joined by newlines into one KDBizException, so three bad rows produce one exception with three
 * lines. No rows, or no problems, throw nothing.
 */
package kd.tmc.bei.business.validate.online;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @Desc 线上实时余额查询前校验：须选择银行账户，且账户已开通银企接口；不通过时抛出异常（OnlineValidator 内嵌调用时也能拦截）
 */
public class BatchBalanceValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        List<String> errors = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject accountBank = data.getDataEntity().getDynamicObject("accountbank");
            if (accountBank == null) {
                errors.add(ResManager.loadKDString("请选择银行账户。", "BatchBalanceValidator_0", "tmc-bei-business"));
            } else if (!accountBank.getBoolean("issetbankinterface")) {
                errors.add(String.format(ResManager.loadKDString("银行账号：%s未开通银企接口，不能查询余额。",
                        "BatchBalanceValidator_1", "tmc-bei-business"), accountBank.getString("bankaccountnumber")));
            }
        }
        if (!errors.isEmpty()) {
            throw new KDBizException(String.join("\n", errors));
        }
    }
}
