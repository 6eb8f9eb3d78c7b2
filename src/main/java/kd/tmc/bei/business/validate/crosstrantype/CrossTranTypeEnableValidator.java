/*
 * Blocks enabling a cross-border transaction type when an enabled type with the same name and bank
 * category exists in bei_crosstrantype, adding one error per such bill.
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

/**
 * @Description 跨境交易类型启用校验
 */
public class CrossTranTypeEnableValidator extends AbstractTmcBizOppValidator{

    @Override
    public List<String> getSelector() {
        // Loads the name, bank category and enable flag that the duplicate query uses.
        List<String> selector = super.getSelector();
        selector.add("ispresetdata");//内置数据
        selector.add("name");//交易类型名称
        selector.add("bankcate");//银行类别
        selector.add("enable");//启用状态
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        //校验跨境交易类型是否存在相同的交易名称和银行类别
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject info = data.getDataEntity();
            String name = info.getString("name");
            DynamicObject bankCateDo = info.getDynamicObject("bankcate");
            QFilter qFilter = new QFilter("name", "=", name);
            // The bank category must be set, since its primary key is read directly; the name,
            // category and enable conditions are joined with and.
            qFilter.and("bankcate", "=", bankCateDo.getPkValue());
            qFilter.and("enable", "=", "1");
            // Only the id column is fetched, since just the number of matching rows matters.
            DynamicObjectCollection enabledSameTypes = QueryServiceHelper.query("bei_crosstrantype", "id", qFilter.toArray(), null);
            // One match is enough to fail the bill.
            if(enabledSameTypes.size() > 0){
                this.addErrorMessage(data, ResManager.loadKDString("启用失败，存在相同名称和银行类别的跨境交易类型。", "CrossTranTypeEnableValidator_0",
                        "tmc-bei-business", new Object[0]));
            }
        }
    }
}
