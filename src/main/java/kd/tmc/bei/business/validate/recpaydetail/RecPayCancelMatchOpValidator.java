/*
 * Checks bank transaction details before a cancel-match operation. An empty selection stops the
 * operation with an exception. Otherwise each detail gets an error message if it is not in the
 * accounted state, or if it has neither the smart-match flag nor the BEIPAY receipt way.
 * getSelector lists the fields those checks read.
 */
package kd.tmc.bei.business.validate.recpaydetail;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.MatchStatusEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 交易明细取消匹配校验
 *
 */
public class RecPayCancelMatchOpValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        super.getSelector();
        List<String> lst = new ArrayList<String>();
        lst.add("receredtype");
        lst.add("billno");
        lst.add("smartmatch");
        lst.add("billno");
        lst.add("datasource");
        lst.add("receredway");
        return lst;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // An empty selection aborts the whole operation with an exception, while the per-detail
        // checks below only add messages and let the loop go on to the next detail.
        if(EmptyUtil.isEmpty(dataEntity)){
            throw new KDBizException(ResManager.loadKDString("请选择要执行的数据。",
                    "RecPayCancelMatchOpValidator_0", "tmc-bei-business", new Object[0]));
        }
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject detailDO = extendedDataEntity.getDataEntity();
            String receredType = detailDO.getString("receredtype");
            //不是已入账则报错
            if(!ReceredtypeEnum.ACCOUNTED.getValue().equals(receredType)){
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("交易明细编号：%s未入账，不能取消匹配。",
                        "RecPayCancelMatchOpValidator_1", "tmc-bei-business", new Object[]{detailDO.getString("billno")}));
            }
            //没有匹配记录则报错
            String smartmatch = detailDO.getString("smartmatch");
            String receredway = detailDO.getString("receredway");
            // Either condition alone lets the detail pass: smartmatch equal to SMARTMATCH, or
            // receredway matching BEIPAY ignoring case. A null receredway fails the second test,
            // because equalsIgnoreCase with a null argument returns false.
            if (!MatchStatusEnum.SMARTMATCH.getValue().equals(smartmatch) && !ReceredWayEnum.BEIPAY.getValue().equalsIgnoreCase(receredway)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("交易明细编号：%s未匹配记录，不能取消匹配。",
                        "RecPayCancelMatchOpValidator_2", "tmc-bei-business", new Object[]{detailDO.getString("billno")}));
            }
        }
    }
}
