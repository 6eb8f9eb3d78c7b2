/*
 * Limits a query's month range. Start and end dates are cut to the first day of their months, and
 * the end may lie at most as far after the start as getNextMonth(start, 11) reaches.
 */
package kd.tmc.bei.business.validate.elec;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.DateUtils;

public class ElecBalanceStateAccQueryValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("startmonth");
        selector.add("endmonth");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Only the first entity is read; any others in the array are not checked.
        DynamicObject dataEntity = extendedDataEntities[0].getDataEntity();
        Date startMonth = dataEntity.getDate("startmonth");
        String startMonthStr = DateUtils.formatString(startMonth,"yyyyMM") ;
        // Formatting to yyyyMM and appending 01 drops the day, so a start late in a month and an
        // end early in a month are compared as whole months.
        startMonth = DateUtils.stringToDate(startMonthStr + "01","yyyyMMdd");
        Date endMonth = dataEntity.getDate("endmonth");
        String endMonthStr = DateUtils.formatString(endMonth,"yyyyMM");
        endMonth = DateUtils.stringToDate(endMonthStr + "01","yyyyMMdd");
        Date lastAllowedMonth = DateUtils.getNextMonth(startMonth,11);
        // after is strict, so an end equal to the limit passes. If getNextMonth adds months, a
        // start in month 1 allows an end up to month 12, and an end in month 13 fails.
        if(endMonth.after(lastAllowedMonth)){
            addErrorMessage(extendedDataEntities[0], ResManager.loadKDString("开始月与结束月之间不允许超过12个月。", "ElecBalanceStateAccQueryValidator_0", "tmc-bei-business", new Object[0]));
        }
    }
}
