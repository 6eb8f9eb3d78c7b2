/*
 * Allows at most one default cross-border transaction type per bank category on save. When the
 * saved record is marked default, it queries bei_crosstrantype for other default rows in the same
 * category and reports an error if any exist.
 */
package kd.tmc.bei.business.validate.crosstrantype;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 跨境交易类型保存操作校验
 */
public class CrossTranTypeSaveValidator extends AbstractTmcBizOppValidator{

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bankcate");
        selector.add("isdefault");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for(ExtendedDataEntity data : this.dataEntities){
            DynamicObject info = data.getDataEntity();
            Boolean isDefault = info.getBoolean("isdefault");
            // Only records marked default are checked, so saving a non-default record never fails
            // here.
            if(isDefault){
                QFilter bCateF = new QFilter("bankcate", "=", info.getDynamicObject("bankcate").getPkValue());
                QFilter isDefaultF = new QFilter("isdefault", "=", "1");
                QFilter excIdF = null;
                Object pkValue = info.getPkValue();
                // A stored record is left out of the query by its own id, while a new record with
                // no id or id 0 has nothing to exclude. Example: saving id 100 as default while id
                // 200 is default in the same category returns 200 and fails.
                if(pkValue != null && ((Long)pkValue).intValue() != 0){
                    excIdF = new QFilter("id", "!=", pkValue);
                }
                DynamicObjectCollection otherDefaults = QueryServiceHelper.query("bei_crosstrantype", "id"
                        , new QFilter[]{bCateF, isDefaultF, excIdF});
                if(EmptyUtil.isNoEmpty(otherDefaults)){
                    this.addErrorMessage(data, ResManager.loadKDString("同一银行类别只能存在一个默认交易类型。", "CrossTranTypeSaveValidator_0",
                            "tmc-bei-business", new Object[0]));
                }
            }
        }
    }
}
