/*
 * Queries electronic balances for normal-status accounts that have a bank interface set. It builds
 * one bei_queryelecbalance_acc object listing every matching account and a month range, then runs
 * queryelecbalance on that object. Accounts can be narrowed by a comma-separated number list, and
 * the range length is set by monthcycle.
 */
package kd.tmc.bei.business.task;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 电子余额调度任务<br>
 *
 */
public class QueryElecBalanceAccTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        QFilter filter = new QFilter("acctstatus", "=", "normal");
        filter.and("issetbankinterface","=","1");
        int monthCycle = 1;//获取月份差值，默认为1
        if (paramMap != null && !paramMap.isEmpty()) {
            Object bankaccountnumber = paramMap.get("bankaccountnumber");
            if (EmptyUtil.isNoEmpty(bankaccountnumber)) {
                String[] number = bankaccountnumber.toString().split(",");
                filter.and(new QFilter("bankaccountnumber", "in", number));
            }

            // monthcycle is cast to String, so a non-string value throws ClassCastException, and
            // non-numeric text throws NumberFormatException.
            String cycle = (String) paramMap.get("monthcycle");
            if(EmptyUtil.isNotBlank(cycle)){
                monthCycle = Integer.parseInt(cycle);
            }
        }

        DynamicObject[] accountBanks = BusinessDataServiceHelper.load("bd_accountbanks", "id,bank,bankaccountnumber,currency", new QFilter[]{filter});
        // With no matching account, the run ends and no query is made.
        if (accountBanks.length == 0) {
            return;
        }
        //声明动态实体参数对象
        DynamicObject param = TmcDataServiceHelper.newDynamicObject("bei_queryelecbalance_acc");
        //实体字段关联数值对应
        DynamicObjectCollection accountBank = param.getDynamicObjectCollection("accountbank");
        for (DynamicObject account : accountBanks) {
            // Each account becomes one row of the accountbank collection, with the loaded account
            // stored in fbasedataId.
            DynamicObject newBankAccount = new DynamicObject(accountBank.getDynamicObjectType());
            newBankAccount.set("fbasedataId", account);
            accountBank.add(newBankAccount);
        }
        param.set("accountbank", accountBank);
        //查询起始月份为往前推月份差值的月份，截止月份为上月
        param.set("startmonth",DateUtils.getFirstDateOfAnyMonth(new Date(),-monthCycle));
        // With monthCycle 3, startmonth is the first day three months back and endmonth the first
        // day of last month; with monthCycle 1 both are the same month, and 0 or less puts the
        // start after the end.
        param.set("endmonth",DateUtils.getFirstDateOfAnyMonth(new Date(),-1));

        TmcOperateServiceHelper.execOperate("queryelecbalance", "bei_queryelecbalance_acc", new DynamicObject[]{param}, OperateOption.create());
    }
}
