/*
 * Reports whether any bei_bankpaybill record has a sourcebillid equal to the given source bill id.
 * It uses an existence query and reads no rows. The stateless instance is a singleton, created
 * when the nested holder class first loads through getInstance.
 */
package kd.tmc.bei.business.service.factory.impl;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.service.factory.IBankCheckFlagFromBei;

public class TransHandleBankCheckFlagImpl implements IBankCheckFlagFromBei{

    @Override
    public Boolean bankCheckFlagFromBei(Long sourceBillId) {
        QFilter qFilter = new QFilter("sourcebillid", QCP.equals, sourceBillId);
        return QueryServiceHelper.exists("bei_bankpaybill", new QFilter[]{qFilter});
    }

    /*** 通过静态内部类实现单例 */
    private static final class Singleton {
        private static final TransHandleBankCheckFlagImpl INSTANCE = new TransHandleBankCheckFlagImpl();
    }

    public static TransHandleBankCheckFlagImpl getInstance(){
        return Singleton.INSTANCE;
    }
}
