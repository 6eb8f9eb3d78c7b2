/*
 * Marks or unmarks the reconciliation code on bank journals. For each match info it loads every
 * cas_bankjournal whose sourcebillid equals the matched bill id and rewrites bankcheckflag. The
 * DOEXECUTE entry in the parameter picks the direction, and only an exact Boolean.TRUE counts as
 * executing, so a missing or false value takes the undo path.
 */
package kd.tmc.bei.business.service.tcc;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.common.param.AutoMatchInfoParam;

/**
 * 自动勾对分支（bei_automatch / matchbankjournal）：业务单据生成的银行日记账记下或去掉明细的对账标识码。
 * try 即写入，随调用方事务提交或回滚；confirm、cancel 无额外动作。
 */
public class AutoMatchBankJournalTCCService {

    public void doTry(CommonParam param) {
        List<AutoMatchInfoParam> infoList = AutoMatchServiceHelper.getAutoMatchInfoList(param);
        boolean doExecute = Boolean.TRUE.equals(param.get(AutoMatchServiceHelper.DOEXECUTE));
        for (AutoMatchInfoParam info : infoList) {
            QFilter filter = new QFilter("sourcebillid", "=", info.getRecedBillId());
            DynamicObject[] journals = BusinessDataServiceHelper.load("cas_bankjournal", "id,sourcebillid,bankcheckflag", filter.toArray());
            for (DynamicObject journal : journals) {
                String flag = journal.getString("bankcheckflag");
                // When executing, getbankcheckBill merges the info's check flag into the stored
                // value; otherwise dealBankcheckflag takes it out. Both start from the value
                // currently on the journal.
                journal.set("bankcheckflag", doExecute ? AutoMatchServiceHelper.getbankcheckBill(flag, info.getBankCheckFlag(), 1024)
                        : AutoMatchServiceHelper.dealBankcheckflag(flag, info.getBankCheckFlag()));
            }
            SaveServiceHelper.save(journals);
        }
    }

    public void doConfirm(CommonParam param) {
    }

    public void doCancel(CommonParam param) {
    }
}
