/*
 * Prevents a user from saving two favorites for the same bank account and currency. The selector
 * adds accountbank and currency to the inherited field list. validate then looks in
 * bei_account_favorite for another record created by the current user with the same account and
 * currency.
 */
package kd.tmc.bei.business.validate.online;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @Desc 在线数据收藏单据保存时需校验同用户下的账户、币种是否已存在
 */
public class FavoriteSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("accountbank");
        selector.add("currency");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedData : dataEntity) {
            DynamicObject entity = extendedData.getDataEntity();
            // Excluding the record's own primary key lets an existing favorite be saved again. The
            // creator filter means an identical favorite owned by another user does not count.
            QFilter[] filters = {new QFilter("id","!=",entity.getPkValue()), new QFilter("creator","=", RequestContext.get().getCurrUserId()),
                    new QFilter("accountbank.id","=",entity.getLong("accountbank.id")), new QFilter("currency.id","=",entity.getLong("currency.id"))};
            boolean exists = QueryServiceHelper.exists("bei_account_favorite",filters);
            if(exists){
                addErrorMessage(extendedData, ResManager.loadKDString("收藏已存在。","FavoriteSaveValidator_0","tmc-bei-business"));
            }
        }
    }
}
