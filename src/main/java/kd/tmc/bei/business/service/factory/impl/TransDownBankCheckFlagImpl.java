/*
 * Reports whether any bei_banktransdownbill record has a sourcebillid equal to the given source
 * bill id. It uses an existence query and reads no rows. The stateless instance is a singleton,
 * created when the nested holder class first loads.
 */
package kd.tmc.bei.business.service.factory.impl;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.service.factory.IBankCheckFlagFromBei;

public class TransDownBankCheckFlagImpl implements IBankCheckFlagFromBei{

    @Override
    public Boolean bankCheckFlagFromBei(Long sourceBillId) {
        QFilter qFilter = new QFilter("sourcebillid", QCP.equals, sourceBillId);
        return QueryServiceHelper.exists("bei_banktransdownbill", new QFilter[]{qFilter});
    }

    /*** 通过静态内部类实现单例 */
    private static final class Singleton {
        private static final TransDownBankCheckFlagImpl INSTANCE = new TransDownBankCheckFlagImpl();
    }

    public static TransDownBankCheckFlagImpl getInstance(){
        return Singleton.INSTANCE;
    }
}
