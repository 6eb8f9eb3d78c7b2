/*
 * Adds or reverses a matched amount on each business bill named in the match infos, loading and
 * saving one bill at a time. Undo reuses the same helper with the amount negated, so executing
 * 100.00 and then undoing it passes +100.00 and then -100.00 for the same bill. Only Boolean.TRUE
 * under DOEXECUTE executes; anything else reverses.
 */
package kd.tmc.bei.business.service.tcc;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.business.helper.MatchAmountDealHelper;
import kd.tmc.bei.common.param.AutoMatchInfoParam;

/**
 * 自动勾对分支（bei_automatch / matchbill）：业务单据的已匹配、未匹配金额与匹配状态，取消时冲回。
 * try 即写入，随调用方事务提交或回滚；confirm、cancel 无额外动作。
 */
public class AutoMatchBillTCCService {

    public void doTry(CommonParam param) {
        List<AutoMatchInfoParam> infoList = AutoMatchServiceHelper.getAutoMatchInfoList(param);
        boolean doExecute = Boolean.TRUE.equals(param.get(AutoMatchServiceHelper.DOEXECUTE));
        for (AutoMatchInfoParam info : infoList) {
            String billType = info.getRecedBillType();
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(info.getRecedBillId(), AutoMatchServiceHelper.getRecedBillType(billType));
            BigDecimal amount = doExecute ? info.getAmount() : info.getAmount().negate();
            // Bill types listed in BUSINESS_TYPE are matched by the business type derived from the
            // detail type, with the bill type as the last argument. Other types are matched by
            // bill type and entry id, and a null entry id becomes 0.
            if (MatchAmountDealHelper.BUSINESS_TYPE.contains(billType)) {
                MatchAmountDealHelper.matchManyToOne(bill, AutoMatchServiceHelper.getBunessType(info.getTransDetailType()), amount, billType);
            } else {
                MatchAmountDealHelper.matchManyToOne(bill, billType, amount, info.getRecedBillEntryId() == null ? 0L : info.getRecedBillEntryId());
            }
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
    }

    public void doConfirm(CommonParam param) {
    }

    public void doCancel(CommonParam param) {
    }
}
