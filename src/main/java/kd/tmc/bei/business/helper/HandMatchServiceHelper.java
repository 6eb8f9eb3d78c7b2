/*
 * Manual matching support: appends a row to the bill's matchdetailentry collection holding the
 * given transaction detail id and bank check flag. The row is only added to the in-memory object;
 * this method issues no save.
 */
package kd.tmc.bei.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * <p> @Description  手工勾兑服务帮助类 </p>
 */
public class HandMatchServiceHelper {

    /**
     * 手工勾兑方法-新增勾兑明细分录
     *
     * @param elecreceipt：单据对象
     * @param transdetailid：交易明细id
     * @param bankcheckflag：银行核对标志
     */
    public static void setMatchDetailEntry(DynamicObject elecreceipt, Long transdetailid, String bankcheckflag) {
        DynamicObjectCollection matchdetailentry = elecreceipt.getDynamicObjectCollection("matchdetailentry");
        DynamicObject entry = matchdetailentry.addNew();
        entry.set("e_transdetailid", transdetailid);
        entry.set("e_bankcheckflag", bankcheckflag);
    }

}
