/*
 * Decides whether a source bill has any downstream bei_bankagentpay record whose sourcebillid
 * matches the given id. It checks existence only and does not load rows. The class holds no state
 * and is exposed as a singleton through a nested holder class.
 */
package kd.tmc.bei.business.service.factory.impl;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.service.factory.IBankCheckFlagFromBei;

public class AgentBankCheckFlagImpl implements IBankCheckFlagFromBei {

    @Override
    public Boolean bankCheckFlagFromBei(Long sourceBillId) {
        QFilter qFilter = new QFilter("sourcebillid", QCP.equals, sourceBillId);
        return QueryServiceHelper.exists("bei_bankagentpay", new QFilter[]{qFilter});
    }

    /*** 通过静态内部类实现单例 */
    private static final class Singleton {
        private static final AgentBankCheckFlagImpl INSTANCE = new AgentBankCheckFlagImpl();
    }

    public static AgentBankCheckFlagImpl getInstance(){
        return Singleton.INSTANCE;
    }
}
